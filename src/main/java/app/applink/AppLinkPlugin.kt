/*
 * Passes the app's deep links to Flutter. The link of the intent that launched the activity is
 * kept and returned on request, and later links arrive as events on the applink channel.
 * attachToActivity must run before a new intent can be heard, and detaching stops listening until
 * the next attach.
 */
package app.applink

import android.content.Intent
import channel.BaseEventChannel
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/**
 * Keeps the link that started the activity, and sends each later one, from a new intent, as an
 * event.
 */
class AppLinkPlugin(binding: FlutterPlugin.FlutterPluginBinding) :
    BaseEventChannel(binding, "fplugin.base/applink"), PluginRegistry.NewIntentListener {

    private var initialLink: String? = null
    private var activityBinding: ActivityPluginBinding? = null

    fun attachToActivity(binding: ActivityPluginBinding) {
        // This is read again at each attach, so a reattach stores the data of the activity's
        // current intent.
        initialLink = binding.activity.intent?.dataString
        activityBinding = binding
        binding.addOnNewIntentListener(this)
    }

    fun reattachToActivity(binding: ActivityPluginBinding) {
        attachToActivity(binding)
    }

    fun detachFromActivityForConfigChanges() {
        detachFromActivity()
    }

    fun detachFromActivity() {
        activityBinding?.removeOnNewIntentListener(this)
        activityBinding = null
    }

    override fun onNewIntent(intent: Intent): Boolean {
        // An intent without data is not consumed, which leaves it to other listeners.
        val link = intent.dataString ?: return false
        sendEvent(null, link)
        return true
    }

    fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "applink:getInitialLink" -> result.success(initialLink)
            else -> result.notImplemented()
        }
    }
}
