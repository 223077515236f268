package app.core

import android.content.Context
import app.deviceinfo.OaidHelper
import java.util.UUID

/**
 * The device id, made once and kept, and the OAID cert that the app was last given.
 */
object DeviceIdProvider {

    private fun prefs() = AndroidContext.application.getSharedPreferences("device_id", Context.MODE_PRIVATE)

    fun getDeviceId(): String {
        return prefs().getString("deviceid", null)
            ?: UUID.randomUUID().toString().also { prefs().edit().putString("deviceid", it).apply() }
    }

    /** Keeps the cert and sets the OAID SDK up again, so that it takes the cert. */
    fun updateOaid(cert: String) {
        prefs().edit().putString("oaid_cert", cert).apply()
        OaidHelper.setup(AndroidContext.application)
    }

    fun getOaidCert(): String? = prefs().getString("oaid_cert", null)
}
