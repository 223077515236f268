// Stand-in for the MSA OAID SDK's listener (a device service that can't run here).
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
