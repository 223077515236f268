/*
 * Checks what syncDeviceInfo and updateOAIDCert on the shared channel write to the device_info
 * preferences, before and after privacy consent. Each test launches MainActivity first. It then
 * sets a fake IMEI and manifest metadata through Robolectric shadows, and only after that sends
 * the call. An input set after the call that reads it would not be seen.
 */
package top.brimetor.mua

import android.Manifest
import android.content.Context
import android.telephony.TelephonyManager
import app.core.DeviceIdProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DeviceInfoTest : AppHarness() {

    @Before
    fun start() {
        launch()
    }

    /**
     * A getter rather than a stored field, so each read goes back to the application's preferences
     * as they are at that moment.
     */
    private val store get() = app.getSharedPreferences("device_info", Context.MODE_PRIVATE)

    /**
     * Writes into the package info Robolectric keeps for this app, so code that reads
     * applicationInfo.metaData after this sees the value. A later call with the same name replaces
     * it.
     */
    private fun setMetaData(name: String, value: String) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.putString(name, value)
    }

    /**
     * The permission is granted first so that the telephony shadow's IMEI can be read; a null IMEI
     * leaves it blank.
     */
    private fun setImei(imei: String?) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setImei(imei)
    }

    @Test
    fun beforeConsentNoIdentifierIsSaved() {
        // An IMEI is available here, yet no imei or aid is saved before consent, while from and
        // brand still are.
        setImei("860000000000001")
        assertEquals(true, base("syncDeviceInfo"))
        assertEquals("official", store.getString("from", null))
        assertEquals("robolectric", store.getString("brand", null))
        assertEquals("", store.getString("imei", ""))
        assertEquals("", store.getString("aid", ""))
    }

    @Test
    fun afterConsentIdentifiersAndChannelSuffixAreSaved() {
        base("agreePrivacy")
        setImei("860000000000001")
        // With CHANNEL ks_ad and KS_CHANNEL k1 the saved from is ks_ad-k1; a douyin_ad channel
        // takes its suffix from DOUYIN_CHANNEL instead, giving douyin_ad-d1.
        setMetaData("CHANNEL", "ks_ad")
        setMetaData("KS_CHANNEL", "k1")
        base("syncDeviceInfo")
        assertEquals("860000000000001", store.getString("imei", null))
        assertEquals("ks_ad-k1", store.getString("from", null))

        // A blank value keeps the stored one.
        setImei(null)
        base("syncDeviceInfo")
        assertEquals("860000000000001", store.getString("imei", null))

        setMetaData("CHANNEL", "douyin_ad")
        setMetaData("DOUYIN_CHANNEL", "d1")
        base("syncDeviceInfo")
        assertEquals("douyin_ad-d1", store.getString("from", null))
    }

    @Test
    fun updateOaidCertKeepsTheCertAndSavesTheIds() {
        base("agreePrivacy")
        // The MdidSdkHelper stub accepts only text starting with -----BEGIN, so this is refused
        // and no oaid is stored.
        base("updateOAIDCert", "not a cert")
        assertFalse(store.contains("oaid"))
        // Only the PEM markers matter to the stub, so the body need not be a real certificate.
        val pem = "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----"
        assertEquals(true, base("updateOAIDCert", pem))
        assertEquals(pem, DeviceIdProvider.getOaidCert())
        assertNotEquals("", store.getString("oaid", ""))
    }
}
