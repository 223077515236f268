/*
 * Checks that the socials and analyses initiators and the device info sync run only after privacy
 * consent, whether consent is given through agreePrivacy or was already stored when the
 * application starts. It also checks that manifest:get turns config JSON into plain Kotlin values.
 */
package top.brimetor.mua

import analyses.AnalysesHelper
import app.config.ConfigStore
import app.privacy.PrivacyManager
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import socials.SocialsManager

class PrivacyTest : AppHarness() {

    @Before
    fun start() {
        launch()
    }

    /**
     * The socials and analyses providers that the application has recorded as run initiators;
     * empty means none ran.
     */
    private fun ownProviders() =
        (SocialsManager.providers.values + AnalysesHelper.providers.values).filter { it in app.initiators }

    @Test
    fun startWithoutConsentRunsNoInitiator() {
        assertEquals(false, base("isAgreePrivacy"))
        assertTrue(ownProviders().isEmpty())
        assertFalse(app.getSharedPreferences("device_info", 0).contains("brand"))
    }

    @Test
    fun agreeRunsTheInitiatorsOnceInOrder() {
        assertEquals(true, base("agreePrivacy"))
        assertEquals(true, base("isAgreePrivacy"))
        assertEquals(4, ownProviders().size)
        // PrivacyManager lists the initiators in ascending getOrder, with equal orders side by
        // side.
        assertEquals(listOf(0, 0, 100, 100, 1000), PrivacyManager.initiators(app).map { it.getOrder() })
        val deviceInfo = app.getSharedPreferences("device_info", 0)
        assertEquals("official", deviceInfo.getString("from", null))

        // After from is overwritten, a second agreePrivacy leaves it as changed, so the initiators
        // do not run again.
        deviceInfo.edit().putString("from", "changed").commit()
        assertEquals(true, base("agreePrivacy"))
        assertEquals("changed", deviceInfo.getString("from", null))
    }

    @Test
    fun startWithConsentInitializesTheInitiators() {
        // Consent is stored under privacy/agreed, then onCreate runs again as on a fresh start
        // with consent already given.
        app.getSharedPreferences("privacy", 0).edit().putBoolean("agreed", true).commit()
        app.onCreate()
        assertEquals(4, ownProviders().size)
        assertEquals("official", app.getSharedPreferences("device_info", 0).getString("from", null))
    }

    @Test
    fun manifestGetGivesPlainValues() {
        // JSON objects and arrays come back as plain maps and lists; a missing key or no arguments
        // at all give null.
        val brimetor = base("manifest:get", mapOf("key" to "brimetor")) as Map<*, *>
        assertEquals(false, brimetor["debug"])
        ConfigStore.config.put("hosts", JSONArray(listOf("a", mapOf("b" to 1))))
        assertEquals(listOf("a", mapOf("b" to 1)), base("manifest:get", mapOf("key" to "hosts")))
        assertNull(base("manifest:get", mapOf("key" to "missing")))
        assertNull(base("manifest:get"))
    }
}
