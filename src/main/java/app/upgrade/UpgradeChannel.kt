package app.upgrade

import app.AndroidContext
import channel.BaseEventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Downloads and installs app upgrades and reports the download state as events.
 * The `"s"` entry of each event is 0 on start, 1 on progress, 2 when done,
 * -1 when cancelled and -2 on error.
 */
class UpgradeChannel(val binding: v7.a_2.b_2) :
    BaseEventChannel(binding, "cfmid.upgrade/events"), h1.b_2 {

    private var downloader: i1.a_2? = null
    private var apkFile: File? = null

    override fun start() {
        sendEvent(null, mapOf("s" to 0))
    }

    override fun c(count: Int, progress: Int) {
        sendEvent(null, mapOf("s" to 1, "c" to progress, "t" to count))
    }

    override fun cancel() {
        sendEvent(null, mapOf("s" to -1))
    }

    override fun d(apk: File) {
        apkFile = apk
        sendEvent(null, mapOf("s" to 2, "f" to apk.absolutePath))
    }

    override fun e(throwable: Throwable) {
        sendEvent(null, mapOf("s" to -2, "m" to throwable.message))
    }

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "upgrade:download" -> {
                apkFile = null
                val url = call.argument<String>("url")
                val version = call.argument<String>("version")
                if (url.isNullOrEmpty()) {
                    result.success(false)
                    return
                }
                // Cancel any in-flight download from a previous call before starting fresh.
                downloader?.d()
                val ctx = AndroidContext.holder.getContext()
                downloader = i1.a_2.b_2(ctx)
                    .b(url)
                    .a("app_upgrade_${version}.apk")
                    .C(ctx.applicationInfo.icon)
                    .B(this@UpgradeChannel)
                    .c()
                downloader?.h()
                result.success(true)
            }

            "upgrade:cancel" -> {
                downloader?.d()
                result.success(true)
            }

            "upgrade:install" -> {
                val f = apkFile
                if (f == null || !f.exists()) {
                    result.success(false)
                    return
                }
                val ctx = AndroidContext.holder.getContext()
                j1.a_2.a.c(ctx, g1.a_2.a.b()!!, f)
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }
}
