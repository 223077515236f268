package top.brimetor.mua

import app.plugin.JsonUtils
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import java.io.File

/**
 * The example host, run by name: `mvn test -Dtest=FlutterHost -Dcalls=FILE`. It starts the app,
 * then sends the method calls of FILE (one JSON object a line: channel, method, args) as the Dart
 * side would, printing each answer and each event.
 */
class FlutterHost : AppHarness() {

    private fun describe(reply: Array<*>?): String = when (reply?.size) {
        null -> "notImplemented"
        1 -> "success ${reply[0]}"
        else -> "error ${reply[0]} ${reply[1]}"
    }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> JsonUtils.toMap(value)
        is JSONArray -> JsonUtils.toList(value)
        JSONObject.NULL -> null
        else -> value
    }

    @Test
    fun run() {
        launch()
        for (channel in listOf("cfmid.upgrade/events", "fplugin.base/applink")) {
            activity.flutterEngine.dartMessenger.setDartHandler(channel) { message, _ ->
                println("event $channel ${describe(message as Array<*>?).removePrefix("success ")}")
            }
            send(channel, "listen")
        }
        File(System.getProperty("calls", "examples/calls.jsonl")).readLines().filter { it.isNotBlank() }.forEach {
            val json = JSONObject(it)
            val method = json.getString("method")
            val answer = runCatching { describe(call(json.getString("channel"), method, plain(json.opt("args")), 3)) }
            println("$method: ${answer.getOrElse { it.message ?: "$it" }}")
        }
        waitFor(3) { false }
    }
}
