// Stand-in for the QQ SDK's entry point (served by no registry we reach): login and share start
// QQ's activity for result; the answer comes back in the result intent, as the JSON text of
// "key_response", or as "key_error_code" and "key_error_msg", or as a cancelled result.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final ComponentName QQ_AGENT = new ComponentName(QQ_PACKAGE, QQ_PACKAGE + ".AgentActivity");

    private static boolean permissionGranted = false;
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    /**
     * The context and authority are ignored in this stub; the QQ SDK keeps the context and uses
     * the authority to share files through a FileProvider.
     */
    public static Tencent createInstance(String appId, Context context, String authority) {
        return new Tencent(appId);
    }

    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isSupportShareToQQ(Context context) {
        return new Tencent(null).isQQInstalled(context);
    }

    public static boolean isSupportPushToQZone(Context context) {
        return new Tencent(null).isQQInstalled(context);
    }

    private int startAgent(Activity activity, Intent intent, int requestCode) {
        if (!permissionGranted || intent.resolveActivity(activity.getPackageManager()) == null) {
            return -1;
        }
        activity.startActivityForResult(intent, requestCode);
        return 0;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent().setComponent(QQ_AGENT)
                .putExtra("action", "login").putExtra("appid", appId).putExtra("scope", scope);
        return startAgent(activity, intent, 11101);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent().setComponent(QQ_AGENT)
                .putExtra("action", "share").putExtra("appid", appId).putExtras(params);
        if (startAgent(activity, intent, params.getInt("cflag") == 1 ? 10104 : 10103) != 0) {
            listener.onError(new UiError(-1, "QQ can't be started", null));
        }
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            listener.onCancel();
        } else if (data.hasExtra("key_error_code")) {
            listener.onError(new UiError(data.getIntExtra("key_error_code", -1),
                    data.getStringExtra("key_error_msg"), data.getStringExtra("key_error_detail")));
        } else {
            try {
                String response = data.getStringExtra("key_response");
                listener.onComplete(new JSONObject(response == null ? "{}" : response));
            } catch (JSONException e) {
                listener.onError(new UiError(-4, "bad response", e.getMessage()));
            }
        }
        return true;
    }
}
