/*
 * Drives the cf_base_log channel against a MockWebServer: setup_cflog, cflog lines written to
 * disk, and uploadLog of the files in the app's xlog folder. Before each test the server starts,
 * then the app. Next, the cflog config's upload_url is pointed at the server, and only then is
 * setup_cflog sent, so that uploads reach the mock and carry the device id and biz given to setup.
 */
package top.brimetor.mua

import android.content.Context
import app.config.ConfigStore
import beldelor.LogManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

class LogTest : AppHarness() {
    private val server = MockWebServer()
    /**
     * Context.getDir creates the folder if it is missing, so listFiles gives an empty array rather
     * than null on a fresh app.
     */
    private val logDir get() = app.getDir("xlog", Context.MODE_PRIVATE)

    @Before
    fun start() {
        server.start()
        launch()
        ConfigStore.getJson("cflog")!!.put("upload_url", server.url("/clog/upload").toString())
        // A one-element reply is a success.
        assertEquals(1, call("cf_base_log", "setup_cflog", hashMapOf("deviceID" to "d1", "biz" to "shop"))!!.size)
    }

    @After
    fun stop() {
        server.shutdown()
    }

    @Test
    fun cflogLinesLandInTheLogFile() {
        assertEquals(1, call("cf_base_log", "cflog", "hello log")!!.size)
        waitFor { logDir.listFiles()!!.any { it.readText().contains("hello log") } }
        // Exactly one file holds the line, so it was written once, not duplicated across files.
        assertEquals(1, logDir.listFiles()!!.count { it.readText().contains("hello log") })
    }

    @Test
    fun uploadSendsEveryFileAndDeletesTheAcceptedOnes() {
        logDir.resolve("a.log").writeText("a")
        logDir.resolve("b.log").writeText("b")
        // The first request is answered 200 at once, the second 500 after a two second header
        // delay, so one upload is still running when the second uploadLog is sent.
        server.enqueue(MockResponse())
        server.enqueue(MockResponse().setResponseCode(500).setHeadersDelay(2, TimeUnit.SECONDS))
        assertEquals(1, call("cf_base_log", "uploadLog", hashMapOf("uid" to "u1"))!!.size)
        // Only the first request's URL is checked; it carries deviceid and biz from setup_cflog
        // and uid from this call.
        val query = server.takeRequest(5, TimeUnit.SECONDS)!!.requestUrl!!
        server.takeRequest(5, TimeUnit.SECONDS)!!
        // A second upload while the slower file is still in flight is ignored.
        waitFor { LogManager.getInstance().successCount == 1 }
        // Sent without waiting for its reply, while the delayed request is still open.
        send("cf_base_log", "uploadLog")
        assertEquals(listOf("d1", "shop", "u1"), listOf("deviceid", "biz", "uid").map { query.queryParameter(it) })
        // Of the two files only one remains, the one answered 500, yet the latest toast is still
        // the success text.
        waitFor { logDir.list()!!.size == 1 && ShadowToast.getTextOfLatestToast() == "日志上传成功" }
        assertEquals(false, LogManager.getInstance().uploading)
        assertEquals(1, logDir.list()!!.size)
        // Two requests in all show that the second uploadLog sent nothing.
        assertEquals(2, server.requestCount)
        assertEquals("日志上传成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun uploadWithAnEmptyFolderSendsNothing() {
        send("cf_base_log", "uploadLog")
        // Only runs the main looper for a second so the toast can be posted.
        waitFor(1) { false }
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
        assertEquals("暂时没有日志上传", ShadowToast.getTextOfLatestToast())
    }
}
