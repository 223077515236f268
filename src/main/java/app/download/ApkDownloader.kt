/*
 * Downloads a URL into the app's cache directory on a background thread and shows the progress in
 * a low-importance notification. Builder collects the settings, and build() binds them to the
 * application context. download() starts a worker whose run() streams the response body to disk.
 * cancel() may come from any thread: it sets a volatile flag and cancels the HTTP call, and the
 * worker turns either one into an IOException. The listener gets start, then progress calls, then
 * complete, or else cancel or error when an IOException ends the download.
 */
package app.download

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Downloads an APK into the app's cache off the main thread, reporting to its listener and showing
 * the progress in a notification with the small icon.
 */
class ApkDownloader private constructor(
    private val context: Context,
    private val url: String,
    private val apkName: String,
    private val smallIcon: Int,
    private val listener: DownloadListener?
) {
    class Builder(private val context: Context) {
        private var url = ""
        private var apkName = "app.apk"
        private var smallIcon = 0
        private var listener: DownloadListener? = null

        fun url(url: String) = apply { this.url = url }

        fun apkName(apkName: String) = apply { this.apkName = apkName }

        fun smallIcon(smallIcon: Int) = apply { this.smallIcon = smallIcon }

        fun listener(listener: DownloadListener) = apply { this.listener = listener }

        /**
         * Only the application context is kept, so the downloader never holds on to an activity.
         */
        fun build() = ApkDownloader(context.applicationContext, url, apkName, smallIcon, listener)
    }

    @Volatile
    private var cancelled = false

    @Volatile
    private var call: Call? = null

    private val notifications = NotificationManagerCompat.from(context)

    fun download() {
        thread(name = "ApkDownloader") { run() }
    }

    fun cancel() {
        cancelled = true
        call?.cancel()
    }

    private fun run() {
        // The output stream truncates the file, so an earlier file of the same name is
        // overwritten.
        val apk = File(context.cacheDir, apkName)
        // Creating a channel whose ID already exists updates that channel instead of adding a
        // second one. The app's label names it.
        notifications.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(context.applicationInfo.loadLabel(context.packageManager))
                .build()
        )
        listener?.start()
        try {
            // The call is stored before the cancelled check. A cancel() that comes after this line
            // reaches the call through the field, and one that came before is caught by the check.
            val call = client.newCall(Request.Builder().url(url).build()).also { call = it }
            if (cancelled) call.cancel()
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val body = response.body!!
                // The length is -1 when the server sends none, and the progress below then becomes
                // indeterminate.
                val total = body.contentLength().toInt()
                var count = 0
                var shown = -1L
                body.byteStream().use { input ->
                    apk.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // The flag is checked after each read, so a cancel stops the download
                            // within one buffer. The catch then deletes the partial file.
                            if (cancelled) throw IOException("Canceled")
                            output.write(buffer, 0, read)
                            count += read
                            // Reported at each whole percent, or at each read when the size is unknown.
                            val step = if (total > 0) count * 100L / total else count.toLong()
                            if (step != shown) {
                                shown = step
                                notifyProgress(count, total)
                                listener?.onProgress(count, total)
                            }
                        }
                    }
                }
            }
            // The notification is removed before the listener hears that the download is complete.
            notifications.cancel(NOTIFICATION_ID)
            listener?.onComplete(apk)
        } catch (e: IOException) {
            apk.delete()
            notifications.cancel(NOTIFICATION_ID)
            // A cancelled call also surfaces as an IOException, so the flag is what separates a
            // user cancel from a network or HTTP failure.
            if (cancelled) listener?.cancel() else listener?.onError(e)
        }
    }

    private fun notifyProgress(count: Int, total: Int) {
        // The bar is indeterminate when total is 0 or less, and its maximum is then clamped to 0.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setContentTitle(apkName)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(total.coerceAtLeast(0), count, total <= 0)
            .build()
        // A failed notify is ignored, so it cannot end the download.
        runCatching { notifications.notify(NOTIFICATION_ID, notification) }
    }

    companion object {
        private const val CHANNEL_ID = "upgrade"
        private const val NOTIFICATION_ID = 0x5550
        /**
         * One OkHttpClient is shared by every downloader.
         */
        private val client = OkHttpClient()
    }
}
