/*
 * Single entry point for the "fplugin.base/channel" Flutter method channel. Calls are routed by a
 * case-insensitive name prefix to the upgrade, push, socials, widget, app-link, permission and
 * path handlers. Remaining exact names cover config lookup, analytics, device ids, device info and
 * privacy consent. Attaching to the engine builds the channel and the upgrade and app-link helpers
 * and registers for application-wide activity lifecycle events. Attaching to an activity stores
 * the binding, so handlers that need an Activity get the current one, or null when none is
 * attached. Activity results are offered first to the socials handler and then to the permission
 * handler.
 */
package app.plugin

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import app.analytics.AnalyticsHandler
import app.applink.AppLinkPlugin
import app.config.ConfigStore
import app.core.AndroidContext
import app.core.DeviceIdProvider
import app.deviceinfo.DeviceInfoStore
import app.deviceinfo.PathProviderHandler
import app.permission.PermissionHandler
import app.privacy.PrivacyManager
import app.push.PushHandler
import app.socials.SocialsHandler
import app.upgrade.UpgradeChannel
import app.widgetkit.WidgetKitPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import org.json.JSONArray
import org.json.JSONObject

class AppPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, Application.ActivityLifecycleCallbacks, PluginRegistry.ActivityResultListener {

    private lateinit var channel: MethodChannel
    private lateinit var appUpgrade: UpgradeChannel
    private lateinit var appLinkPlugin: AppLinkPlugin
    /**
     * Non-null only between an activity attach or reattach and the next detach. It is read to hand
     * the current Activity to handlers and to recognise that Activity in onActivityResumed.
     */
    private var activityBinding: ActivityPluginBinding? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "fplugin.base/channel")
        channel.setMethodCallHandler(this)

        appUpgrade = UpgradeChannel(flutterPluginBinding)
        appLinkPlugin = AppLinkPlugin(flutterPluginBinding)

        // Registers with the whole application, so callbacks arrive for every Activity and not
        // just the Flutter host; onDetachedFromEngine unregisters.
        AndroidContext.application.registerActivityLifecycleCallbacks(this)
    }

    /**
     * Helpers are detached before the lifecycle callbacks are unregistered and the channel handler
     * is cleared.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appLinkPlugin.detachFromEngine(binding)
        appUpgrade.detachFromEngine(binding)
        AndroidContext.application.unregisterActivityLifecycleCallbacks(this)

        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        appLinkPlugin.attachToActivity(binding)
        activityBinding = binding
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        appLinkPlugin.detachFromActivityForConfigChanges()
        // The listener is removed from the old binding before the binding is dropped, and the
        // reattach path adds it to the new binding, so at most one registration exists at a time.
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        appLinkPlugin.reattachToActivity(binding)
        activityBinding = binding
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        appLinkPlugin.detachFromActivity()
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Prefix checks ignore case because of the true argument, so "UPGRADE:x" also reaches the
        // upgrade channel. The first matching prefix wins, and the full call, prefix included, is
        // passed on unchanged.
        if (call.method.startsWith("upgrade:", true)) {
            appUpgrade.onMethodCall(call, result)
        } else if (call.method.startsWith("push:", true)) {
            // The activity is null whenever no Activity is attached, and the handler receives it
            // as it is.
            PushHandler.handleCall(activityBinding?.activity, call, result)
        } else if (call.method.startsWith("socials:", true)) {
            SocialsHandler.handleCall(activityBinding?.activity, call, result)
        } else if (call.method.startsWith("widgetkit:", true)) {
            WidgetKitPlugin.handleCall(call, result)
        } else if (call.method.startsWith("applink:", true)) {
            appLinkPlugin.handleCall(call, result)
        } else if (call.method.startsWith("permission:", true)) {
            PermissionHandler.onMethodCall(activityBinding?.activity, call, result)
        } else if (call.method.startsWith("path:", true)) {
            PathProviderHandler.handleCall(call, result)
        } else {
            // These names are matched exactly and with case sensitivity, unlike the prefixes
            // above.
            when (call.method) {
                "manifest:get" -> {
                    val key = call.argument<String>("key")
                    // A missing key is looked up as an empty string instead of being rejected.
                    val config = ConfigStore.getConfig(key ?: "")
                    var finalConfig: Any? = config
                    // org.json trees are turned into plain maps and lists before replying. Any
                    // other value, such as a string, a number or null, is passed through
                    // unchanged.
                    if (config is JSONObject) {
                        finalConfig = JsonUtils.toMap(config)
                    } else if (config is JSONArray) {
                        finalConfig = JsonUtils.toList(config)
                    }
                    result.success(finalConfig)
                }
                "analysis:event" -> {
                    val ev = call.argument<String>("ev")
                    val argument = call.argument<Map<String, Any>>("arg")
                    // A missing event name becomes an empty string, and the argument map may be
                    // null. The call always replies true.
                    AnalyticsHandler.logEvent(ev ?: "", argument)
                    result.success(true)
                }
                "analysis:exception" -> {
                    // The whole argument payload is read as the exception text, not a named
                    // argument.
                    val ex = call.arguments<String>()
                    AnalyticsHandler.logException(ex ?: "")
                    result.success(true)
                }
                "updateOAIDCert" -> {
                    val oaid = call.arguments<String>()
                    // Null or blank values are skipped, but the call still replies true.
                    if (!oaid.isNullOrBlank()) {
                        DeviceIdProvider.updateOaid(oaid)
                    }
                    result.success(true)
                }
                "syncDeviceInfo" -> {
                    // Uses the application context, so this works even when no Activity is
                    // attached.
                    DeviceInfoStore.saveDeviceInfo(AndroidContext.application)
                    result.success(true)
                }
                "isAgreePrivacy" -> {
                    result.success(PrivacyManager.isAgreed())
                }
                "agreePrivacy" -> {
                    PrivacyManager.agree()
                    // Replies with the state read back after agreeing, rather than a fixed true.
                    result.success(PrivacyManager.isAgreed())
                }
                else -> {
                    result.notImplemented()
                }
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        // Only the Activity from the current binding triggers SocialsHandler.onResume. Resumes of
        // other activities are ignored, and so is any resume while the binding is null, because
        // the comparison with null is false.
        if (activity == activityBinding?.activity) {
            SocialsHandler.onResume()
        }
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // The socials handler gets the first chance at the result. Only when it returns false is
        // the result offered to the permission handler, whose answer becomes the return value
        // telling Flutter whether the result was consumed.
        return if (SocialsHandler.onActivityResult(
                activityBinding?.activity,
                requestCode,
                resultCode,
                data
            )
        ) {
            true
        } else {
            PermissionHandler.onActivityResult(requestCode, resultCode, data)
        }
    }

}
