/*
 * Connects Flutter method calls for downloading and installing an APK to an ApkDownloader, and
 * forwards that downloader's listener callbacks to Flutter as event maps. The download branch of
 * onMethodCall builds a new downloader with this object as its listener, and the callbacks then
 * emit events. onComplete stores the finished file in apkFile, which the install branch needs.
 * Install therefore succeeds only after a download has completed and the file still exists on
 * disk.
 */
package app.upgrade

import app.core.AndroidContext
import app.download.ApkDownloader
import app.download.ApkInstaller
import app.download.DownloadListener
import channel.BaseEventChannel
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Downloads and installs app upgrades and reports the download state as events.
 * The `"s"` entry of each event is 0 on start, 1 on progress, 2 when done,
 * -1 when cancelled and -2 on error.
 */
class UpgradeChannel(val binding: FlutterPlugin.FlutterPluginBinding) :
    BaseEventChannel(binding, "cfmid.upgrade/events"), DownloadListener {

    /**
     * Holds the latest downloader so a later download or cancel call can stop it; it is replaced
     * on each download call.
     */
    private var downloader: ApkDownloader? = null
    /**
     * Set only by onComplete and cleared at the start of each download call, so install refuses
     * while a download is pending.
     */
    private var apkFile: File? = null

    override fun start() {
        sendEvent(null, mapOf("s" to 0))
    }

    override fun onProgress(progress: Int, total: Int) {
        // The progress event sends the downloaded amount under "c" and the total under "t", both
        // passed through unchanged from the downloader.
        sendEvent(null, mapOf("s" to 1, "c" to progress, "t" to total))
    }

    override fun cancel() {
        sendEvent(null, mapOf("s" to -1))
    }

    override fun onComplete(apk: File) {
        apkFile = apk
        sendEvent(null, mapOf("s" to 2, "f" to apk.absolutePath))
    }

    override fun onError(throwable: Throwable) {
        // A throwable without a message sends "m" as null.
        sendEvent(null, mapOf("s" to -2, "m" to throwable.message))
    }

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "upgrade:download" -> {
                // Cleared before the URL check, so even a rejected download call stops the
                // previous APK from being installed.
                apkFile = null
                val url = call.argument<String>("url")
                val version = call.argument<String>("version")
                if (url.isNullOrEmpty()) {
                    result.success(false)
                    return
                }
                // Cancel any in-flight download from a previous call before starting fresh.
                downloader?.cancel()
                val ctx = AndroidContext.holder.getContext()
                // A null version still builds a name, because the string template renders it as
                // the text "null".
                downloader = ApkDownloader.Builder(ctx)
                    .url(url)
                    .apkName("app_upgrade_${version}.apk")
                    .smallIcon(ctx.applicationInfo.icon)
                    .listener(this@UpgradeChannel)
                    .build()
                downloader?.download()
                // true only means the download was started; the outcome arrives through the event
                // stream.
                result.success(true)
            }

            "upgrade:cancel" -> {
                downloader?.cancel()
                result.success(true)
            }

            "upgrade:install" -> {
                val f = apkFile
                if (f == null || !f.exists()) {
                    result.success(false)
                    return
                }
                val ctx = AndroidContext.holder.getContext()
                // The authority is the package name plus ".fileprovider", e.g. com.example.app
                // gives com.example.app.fileprovider.
                ApkInstaller.install(ctx, "${ctx.packageName}.fileprovider", f)
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }
}
