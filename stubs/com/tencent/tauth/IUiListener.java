// Stand-in for the QQ SDK's listener (the QQ SDK is served by no registry we reach).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
