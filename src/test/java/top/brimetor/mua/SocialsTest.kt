/*
 * Tests the socials calls of the shared channel. QQ login and share are answered by feeding
 * activity results back, as the QQ app would. The tests also cover a flow abandoned by a resume,
 * WeChat when it is not installed, WXEntryActivity closing after a response, and an unknown
 * platform. Consent is given before each test.
 */
package top.brimetor.mua

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import top.brimetor.third.wechat.WXEntryActivity

class SocialsTest : AppHarness() {

    @Before
    fun start() {
        launch()
        // Consent is given first, so the socials providers have run before any socials call.
        base("agreePrivacy")
    }

    /**
     * Adds QQ's package and its AgentActivity, which the Tencent stub must resolve before it will
     * start QQ for a result.
     */
    private fun installQq() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.AgentActivity"))
    }

    /** Sends the call, then answers QQ's activity as QQ would. */
    private fun answerQq(method: String, args: Map<String, Any>, requestCode: Int, resultCode: Int, data: Intent?): Map<*, *> {
        // The call is sent without waiting, and the main looper runs for a second so that the
        // plugin reaches startActivityForResult. Then the request code is checked, the result
        // delivered, and the reply awaited.
        val replies = send(BASE, method, args)
        waitFor(1) { false }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(requestCode, started.requestCode)
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        waitFor { replies.isNotEmpty() }
        return replies[0]!![0] as Map<*, *>
    }

    @Test
    fun qqLoginAndShareAreAnsweredThroughActivityResults() {
        installQq()
        // Login uses request code 11101, and the access_token in key_response becomes the token of
        // the reply.
        val login = answerQq("socials:login", mapOf("platform" to "QQ"), 11101, Activity.RESULT_OK,
            Intent().putExtra("key_response", """{"access_token":"token-1"}"""))
        assertEquals(true, login["success"])
        assertEquals("token-1", login["token"])

        // The stub picks request code 10104 only when cflag is 1, so a QZONE share must set it; a
        // key_error_code of 1 ends as errorCode -3.
        val share = answerQq("socials:share", mapOf("platform" to "QZONE", "data" to mapOf("type" to 2, "title" to "t")),
            10104, Activity.RESULT_OK, Intent().putExtra("key_error_code", 1))
        assertEquals(-3, share["errorCode"])
    }

    @Test
    fun aResumeAnswersAPendingQqFlowCancelled() {
        installQq()
        // With no result ever delivered, a pause and resume of the activity answers the pending
        // login with errorCode -2.
        val replies = send(BASE, "socials:login", mapOf("platform" to "QQ"))
        controller.pause().resume()
        assertEquals(-2, (replies[0]!![0] as Map<*, *>)["errorCode"])
    }

    @Test
    fun wechatFailsAtOnceWhenAbsent() {
        val wechat = mapOf("platform" to "Wechat")
        // Without WeChat installed, login and share fail at once with errorCode -3.
        assertEquals(false, base("socials:isAppAvailable", wechat))
        assertEquals(-3, (base("socials:login", wechat) as Map<*, *>)["errorCode"])
        assertEquals(-3, (base("socials:share", wechat + ("data" to mapOf("type" to 0))) as Map<*, *>)["errorCode"])
        // A WechatCircle payString holding only a sign fails with the 参数不完整 message.
        val pay = base("socials:pay", mapOf("platform" to "WechatCircle", "payString" to """{"sign":"s"}""")) as Map<*, *>
        assertEquals("参数不完整", pay["message"])
    }

    @Test
    fun wxEntryActivityFinishesAfterAResponse() {
        // Any response to WXEntryActivity, even an empty SendAuth.Resp, finishes it.
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        entry.onResp(SendAuth.Resp())
        assertTrue(entry.isFinishing)
    }

    @Test
    fun anUnknownPlatformAnswersAnError() {
        // An unsupported platform gives an error reply whose code, its first element, is
        // unsupported_platform.
        assertEquals("unsupported_platform", call(BASE, "socials:login", mapOf("platform" to "Weibo"))!![0])
    }
}
