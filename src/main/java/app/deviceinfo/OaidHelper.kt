/*
 * Initialises the MdidSdkHelper OAID SDK and registers itself as the listener, forwarding the
 * identifiers it receives to DeviceInfoStore.saveIds. The certificate step runs only while
 * certLoaded is false, and setup clears that flag to force a reload. The timeout and SDK
 * initialisation run on every initSdk call.
 */
package app.deviceinfo

import android.content.Context
import android.util.Log
import app.core.DeviceIdProvider
import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.interfaces.IdSupplier

object OaidHelper : IIdentifierListener {
    var certLoaded = false

    /**
     * Prefers a non-blank certificate from DeviceIdProvider, then the bundled asset; an unreadable
     * asset yields an empty string rather than an exception.
     */
    private fun loadCert(context: Context): String {
        return (DeviceIdProvider.getOaidCert()?.takeIf { !it.isBlank() } ?: try {
            context.assets.open("top.brimetor.mua.cert.pem")
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
        } catch (e: Throwable) {
            Log.e("OAIDHelper", "不能加载默认的OAID证书")
            null
        }) ?: ""
    }

    fun setup(context: Context) {
        certLoaded = false
        initSdk(context)
    }

    fun initSdk(context: Context) {
        if (!certLoaded) {
            // 证书未加载成功时才初始化
            Log.d("OAIDHelper", "init oaid cert")
            try {
                // Only a true result marks the certificate as loaded, so a false result or an
                // exception makes the next initSdk call retry.
                certLoaded = MdidSdkHelper.InitCert(context, loadCert(context))
            } catch (t: Throwable) {
                Log.e("OAIDHelper", "init cert failed", t)
            }
            if (!certLoaded) {
                Log.w("OAIDHelper", "cert init failed")
            }
        }
        try {
            MdidSdkHelper.setGlobalTimeout(5 * 1000L)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        try {
            MdidSdkHelper.InitSdk(context, false, true, true, true, this)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onSupport(supplier: IdSupplier?) {
        // A null supplier is ignored, which leaves the stored ids unchanged.
        if (supplier != null) {
            DeviceInfoStore.saveIds(oaid = supplier.oaid, vaid = supplier.vaid, aaid = supplier.aaid)
        }
    }
}
