package app.deviceinfo

import app.core.AndroidContext
import d8.k_2
import d8.l_2

object PathProviderHandler {
    fun getSharedDir(): java.io.File {
        val dir = java.io.File(AndroidContext.getInstance().filesDir, "shared")
        // The mkdirs result is not checked, so the path is returned even if creation failed.
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    fun handleCall(call: k_2, result: l_2.d_2) {
        // Any other value of call.a gets notImplemented.
        when (call.a) {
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
