/*
 * Answers Flutter method-channel path requests with absolute paths under the app's files
 * directory.
 */
package app.deviceinfo

import app.core.AndroidContext
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object PathProviderHandler {
    /**
     * Creates the "shared" subfolder under filesDir on first request, so the Dart side does not
     * have to create it.
     */
    fun getSharedDir(): java.io.File {
        val dir = java.io.File(AndroidContext.getInstance().filesDir, "shared")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        // Any other value of call.method gets notImplemented.
        when (call.method) {
            "path:document" -> {
                result.success(AndroidContext.getInstance().filesDir.absolutePath)
            }

            "path:shared" -> {
                result.success(getSharedDir().absolutePath)
            }

            else -> {
                result.notImplemented()
            }
        }
    }
}
