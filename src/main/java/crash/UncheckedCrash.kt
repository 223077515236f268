package crash

import app.privacy.PrivacyManager

object UncheckedCrash {
    /** No device identifier is read before the user agreed to the privacy terms. */
    fun canReadDeviceInfo(): Boolean = PrivacyManager.isAgreed()
}
