/*
 * Holds the result types that provider callbacks carry back to Flutter, and the share payload with
 * helpers that turn its paths into files or bitmaps. Each result's failed() gives errorCode -3
 * with a fixed message, and the listeners use -2 for a cancel.
 */
package socialsdata

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.core.AndroidContext
import java.io.File

data class LoginResult(
    val success: Boolean,
    val errorCode: Int = 0,
    val token: String? = null,
    val message: String? = null
) {
    companion object {
        fun failed() = LoginResult(false, -3, message = "授权失败")
    }
}

data class PayResult(
    val success: Boolean,
    val errorCode: Int = 0,
    val message: String? = null,
    val errCode: String? = null,
    val extData: Map<String, Any>? = null
) {
    companion object {
        fun failed() = PayResult(false, -3, message = "支付失败")
    }
}

data class ShareResult(val success: Boolean, val errorCode: Int = 0, val message: String? = null) {
    companion object {
        fun failed() = ShareResult(false, -3, message = "分享失败")
    }
}

/**
 * What to share. type 0: text, 1: image, 2: web page. thumb and image are local paths or http
 * URLs.
 */
class ShareData(
    val type: Int = 0,
    var title: String? = null,
    val content: String? = null,
    val summary: String? = null,
    val text: String? = null,
    val description: String? = null,
    val url: String? = null,
    val thumb: String? = null,
    val image: String? = null
) {
    /** The local thumb, or else the app's icon written to the cache; null when neither can be had. */
    fun getThumbPath(context: Context): String? =
        thumb?.takeIf { File(it).isFile } ?: runCatching {
            // The name is fixed, so the icon is written once and reused by later shares.
            val icon = File(context.cacheDir, "share_thumb.png")
            if (!icon.isFile) {
                // If the icon is not a bitmap, decodeResource gives null, and the exception this
                // causes becomes a null path through runCatching.
                val bitmap = BitmapFactory.decodeResource(context.resources, context.applicationInfo.icon)
                icon.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            icon.absolutePath
        }.getOrNull()

    /**
     * Only an existing local file counts, so an http URL gives null here.
     */
    fun getImagePath(context: Context): String? = image?.takeIf { File(it).isFile }

    /**
     * Decoding uses the application context, so no context has to be passed in. The result is null
     * when there is no file or the decode fails.
     */
    fun loadImage(): Bitmap? = getImagePath(AndroidContext.application)?.let { BitmapFactory.decodeFile(it) }

    fun loadThumb(): Bitmap? = getThumbPath(AndroidContext.application)?.let { BitmapFactory.decodeFile(it) }
}
