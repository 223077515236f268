package top.brimetor.mua

import android.content.Intent
import android.net.Uri
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

class UpgradeTest : AppHarness() {
    private val server = MockWebServer()
    private lateinit var events: MutableList<Array<*>?>

    @Before
    fun start() {
        server.start()
        // The launch intent's data becomes the initial app link.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("mua://start")))
        events = listen("cfmid.upgrade/events")
    }

    @After
    fun stop() {
        server.shutdown()
    }

    /**
     * The state of each event in arrival order: 0 started, 1 progress, 2 done, -1 cancelled, -2
     * failed, as the tests below expect.
     */
    private fun states() = events.map { (it!![0] as Map<*, *>)["s"] }

    private fun download(response: MockResponse) {
        server.enqueue(response)
        // The call answers true at once; the download itself runs afterwards and is followed
        // through events.
        assertEquals(true, base("upgrade:download", mapOf("url" to server.url("/app.apk").toString(), "version" to "2")))
    }

    @Test
    fun downloadThenInstall() {
        // Before any download there is nothing to install, so the answer is false.
        assertEquals(false, base("upgrade:install"))
        // 100,000 bytes of a repeating 0 to 255 pattern, so a truncated or reordered file would
        // fail the byte comparison.
        val apk = ByteArray(100_000) { it.toByte() }
        download(MockResponse().setBody(Buffer().write(apk)))
        waitFor { states().lastOrNull() == 2 }
        assertEquals(0, states().first())
        assertTrue(states().contains(1))
        val done = events.last()!![0] as Map<*, *>
        assertTrue(File(done["f"] as String).readBytes().contentEquals(apk))

        assertEquals(true, base("upgrade:install"))
        // Install starts a package-archive view of a content URI from the app's FileProvider
        // authority.
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("top.brimetor.mua.fileprovider", install.data!!.authority)
    }

    @Test
    fun aServerErrorGivesAnErrorEvent() {
        download(MockResponse().setResponseCode(500))
        waitFor { states().lastOrNull() == -2 }
        // A 500 answer gives exactly a start and a failure, with no progress events.
        assertEquals(listOf(0, -2), states())
    }

    @Test
    fun aCancelGivesACancelEvent() {
        // 200,000 bytes sent 8192 bytes every 100 ms take about 25 steps, roughly 2.5 seconds,
        // which leaves time to cancel after the first progress event.
        download(MockResponse().setBody(Buffer().write(ByteArray(200_000))).throttleBody(8192, 100, TimeUnit.MILLISECONDS))
        waitFor { states().contains(1) }
        base("upgrade:cancel")
        waitFor { states().lastOrNull() == -1 }
        assertEquals(-1, states().last())
    }

    @Test
    fun appLinksGiveTheInitialLinkThenEvents() {
        assertEquals("mua://start", base("applink:getInitialLink"))
        val links = listen("fplugin.base/applink")
        // A later VIEW intent is not returned by getInitialLink; it arrives as an event on the
        // applink channel.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mua://later")))
        waitFor { links.isNotEmpty() }
        assertEquals("mua://later", links[0]!![0])
    }
}
