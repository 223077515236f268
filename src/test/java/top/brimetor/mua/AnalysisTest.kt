/*
 * Tests the analysis upload against a local mock server. The setup points the brimetor config's
 * report URL at the server and sets the retry interval to 1. Each test sends an event through the
 * harness and waits for the post. The tests cover a JSON body in debug mode, an encrypted body
 * otherwise, no post without consent or URL, and a repost after a failed upload.
 */
package top.brimetor.mua

import android.util.Base64
import app.config.ConfigStore
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AnalysisTest : AppHarness() {
    private val server = MockWebServer()

    @Before
    fun start() {
        server.start()
        launch()
        // getJson returns the live nested object, so these puts change the loaded config itself.
        ConfigStore.getJson("brimetor")!!
            .put("report_url", server.url("/report").toString())
            .put("report_retry_interval", 1)
    }

    @After
    fun stop() {
        server.shutdown()
    }

    private fun event(ev: String): RecordedRequest? {
        base("analysis:event", mapOf("ev" to ev, "arg" to mapOf("k" to 1)))
        // Waits up to 4 seconds, and null means nothing was posted.
        return server.takeRequest(4, TimeUnit.SECONDS)
    }

    private fun datas(body: String) = JSONObject(body).getJSONArray("datas").getString(0)

    @Test
    fun debugPostsTheEventsAsJson() {
        ConfigStore.getJson("brimetor")!!.put("debug", true)
        base("agreePrivacy")
        val request = event("open")!!
        // The entry joins the event name, a number and the argument with __, and writes the
        // argument as key::value.
        assertTrue(datas(request.body.readUtf8()).matches(Regex("open__\\d+__k::1")))
        assertEquals("official", request.requestUrl!!.queryParameter("from"))
    }

    @Test
    fun releasePostsTheEventsEncrypted() {
        base("agreePrivacy")
        val body = event("open")!!.body.readUtf8()
        val key = "PLACEHOLDER_KEY!".toByteArray()
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The same 16 bytes serve as both key and IV, and the body arrives as Base64 text.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(key))
        val plain = String(cipher.doFinal(Base64.decode(body, Base64.DEFAULT)))
        assertTrue(datas(plain).startsWith("open__"))
    }

    @Test
    fun nothingIsPostedWithoutConsentOrReportUrl() {
        // No consent has been given yet, so this event must not be posted.
        assertNull(event("before"))
        ConfigStore.getJson("brimetor")!!.put("report_url", "")
        base("agreePrivacy")
        assertNull(event("without_url"))
    }

    @Test
    fun aFailedUploadIsKeptForTheRetry() {
        server.enqueue(MockResponse().setResponseCode(500))
        ConfigStore.getJson("brimetor")!!.put("debug", true)
        base("agreePrivacy")
        val failed = datas(event("retry")!!.body.readUtf8())
        // The first post gets the queued 500, and the next post must carry the same entry.
        val retried = server.takeRequest(4, TimeUnit.SECONDS)!!
        assertEquals(failed, datas(retried.body.readUtf8()))
    }
}
