package crash

import app.privacy.PrivacyManager

object DeviceInfoGuard {
    /** No device identifier is read before the user agreed to the privacy terms. */
    fun canReadDeviceInfo(): Boolean = PrivacyManager.isAgreed()
}
