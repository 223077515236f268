/*
 * Records device information both at initialization and again once the privacy agreement is
 * accepted, and reports order value 1000 for the consent sequence.
 */
package top.brimetor.base.device

import android.content.pm.PackageManager
import app.core.AndroidContext
import app.deviceinfo.DeviceInfoStore
import top.brimetor.base.privacy.PrivacyInitiator

class DevicePrivacyInitiator : PrivacyInitiator {

    @Throws(PackageManager.NameNotFoundException::class)
    override fun initialize(app: AndroidContext, isMainProcess: Boolean) {
        // A failure to load the native library is swallowed here, so device info is still saved.
        runCatching {
            System.loadLibrary("msaoaidsec")
        }
        DeviceInfoStore.saveDeviceInfo(app)
    }

    @Throws(PackageManager.NameNotFoundException::class)
    override fun afterPrivacyAgreed(app: AndroidContext) {
        DeviceInfoStore.saveDeviceInfo(app)
    }

    override fun getOrder(): Int {
        return 1000
    }
}
