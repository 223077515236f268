package top.brimetor.mua

import android.content.Intent
import android.os.Looper
import app.core.AndroidContext
import io.flutter.plugin.common.MethodCall
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app under Robolectric, launches MainActivity, and talks to its plugins as the Dart
 * side would. A reply is null for notImplemented, [value] for success, [code, message, details]
 * for an error.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity
    val app: AndroidContext get() = AndroidContext.application

    fun launch(intent: Intent? = null): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        return activity
    }

    /** Sends a call; its reply arrives in the returned list. */
    fun send(channel: String, method: String, args: Any? = null): MutableList<Array<*>?> {
        val replies = mutableListOf<Array<*>?>()
        activity.flutterEngine.dartMessenger.handleMessageFromDart(channel, MethodCall(method, args)) {
            replies.add(it as Array<*>?)
        }
        return replies
    }

    fun call(channel: String, method: String, args: Any? = null, seconds: Long = 5): Array<*>? {
        val replies = send(channel, method, args)
        waitFor(seconds) { replies.isNotEmpty() }
        check(replies.isNotEmpty()) { "no answer to $method" }
        return replies[0]
    }

    /** The success value of a call on the shared channel. */
    fun base(method: String, args: Any? = null): Any? = call(BASE, method, args)!![0]

    /** Listens on an event channel; each envelope arrives in the list. */
    fun listen(channel: String): MutableList<Array<*>?> {
        val events = mutableListOf<Array<*>?>()
        activity.flutterEngine.dartMessenger.setDartHandler(channel) { message, _ -> events.add(message as Array<*>?) }
        call(channel, "listen")
        return events
    }

    /** Runs the main looper until done holds or the time is up. */
    fun waitFor(seconds: Long = 5, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        const val BASE = "fplugin.base/channel"
    }
}
