/*
 * Routes Flutter's social calls to a provider chosen by platform, then turns each provider's
 * answer into a map for Flutter. Login, share and pay answer through callbacks, so their
 * MethodChannel result is held until the provider reports. The other calls answer at once.
 * onResume and onActivityResult have to be forwarded from the Flutter activity, because that is
 * how providers finish flows that leave the app.
 */
package app.socials

import android.app.Activity
import android.content.Intent
import app.core.AndroidContext
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import socials.SocialsManager
import socials.SocialsPlatform
import socialsdata.ShareData

/**
 * The `socials:*` calls, each sent to the provider of its `platform` argument; WechatCircle is
 * served by the WeChat provider and QZONE by the QQ one.
 */
object SocialsHandler {

    fun handleCall(activity: Activity?, call: MethodCall, result: MethodChannel.Result) {
        val name = call.argument<String>("platform")
        // The match is on the exact enum name, so "wechat" finds nothing and the call fails as
        // unsupported_platform.
        val platform = SocialsPlatform.values().find { it.name == name }
        val provider = when (platform) {
            SocialsPlatform.WechatCircle -> SocialsManager.get(SocialsPlatform.Wechat)
            SocialsPlatform.QZONE -> SocialsManager.get(SocialsPlatform.QQ)
            null -> null
            else -> SocialsManager.get(platform)
        }
        // The call also fails when the platform is known but no provider was registered for it in
        // SocialsManager.
        if (platform == null || provider == null) {
            result.error("unsupported_platform", "no provider for platform $name", null)
            return
        }
        // isAppAvailable and openApp use the application context. Login, share, pay, joinGroup and
        // openChat use the activity, which may be null.
        val app = AndroidContext.getInstance()
        when (call.method) {
            "socials:login" -> provider.login(activity) {
                result.success(mapOf("success" to it.success, "errorCode" to it.errorCode, "token" to it.token, "message" to it.message))
            }
            "socials:share" -> provider.share(activity, shareData(call.argument("data") ?: emptyMap<String, Any?>()), platform) {
                result.success(mapOf("success" to it.success, "errorCode" to it.errorCode, "message" to it.message))
            }
            "socials:pay" -> provider.pay(activity, call.argument<String>("payString") ?: "") {
                result.success(mapOf("success" to it.success, "errorCode" to it.errorCode, "message" to it.message, "errCode" to it.errCode, "extData" to it.extData))
            }
            "socials:isAppAvailable" -> result.success(provider.isAppAvailable(app))
            "socials:openApp" -> result.success(provider.openApp(app))
            "socials:joinGroup" -> result.success(provider.joinGroup(activity, call.argument<String>("joinStr") ?: ""))
            "socials:openChat" -> result.success(provider.openChat(activity, call.argument<String>("chatStr") ?: ""))
            else -> result.notImplemented()
        }
    }

    /**
     * type accepts any number, so 2.0 from Flutter becomes 2. The text fields must be strings or
     * absent, since a value of another type makes the cast throw.
     */
    private fun shareData(data: Map<String, Any?>) = ShareData(
        type = (data["type"] as? Number)?.toInt() ?: 0,
        title = data["title"] as String?,
        content = data["content"] as String?,
        summary = data["summary"] as String?,
        text = data["text"] as String?,
        description = data["description"] as String?,
        url = data["url"] as String?,
        thumb = data["thumb"] as String?,
        image = data["image"] as String?
    )

    /** A resume of the Flutter activity: a flow that the user left answers cancelled. */
    fun onResume() {
        // Every registered provider is released, not only the one that has a flow open.
        SocialsManager.providers.values.forEach { it.release() }
    }

    /** True when a provider consumed the result. */
    fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        SocialsManager.providers.values.any { it.onActivityResult(activity, requestCode, resultCode, data) }
}
