/*
 * Answers Flutter's permission calls. A check returns the grant state at once. openSettings sends
 * the user to the app's settings page and holds the result until the activity reports back.
 * onActivityResult has to be forwarded from the host activity, or the held result is never
 * answered.
 */
package app.permission

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import app.core.AndroidContext
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * `permission:check` answers whether the permission is granted; `permission:openSettings` opens the
 * app's details settings and answers, on return, whether it is granted then.
 */
object PermissionHandler {
    private const val REQUEST_CODE = 0x7065
    private var pending: Pair<String, MethodChannel.Result>? = null

    fun onMethodCall(activity: Activity?, call: MethodCall, result: MethodChannel.Result) {
        // A missing argument becomes an empty string, so the call goes on instead of failing.
        val permission = call.argument<String>("permission") ?: ""
        when (call.method) {
            "permission:check" -> result.success(isGranted(permission))
            "permission:openSettings" -> {
                if (activity == null) {
                    result.error("no_activity", "the settings open only from an activity", null)
                    return
                }
                // The result is held until onActivityResult sees REQUEST_CODE. The grant is read
                // again at that point, because the user may have changed it in settings.
                pending = permission to result
                activity.startActivityForResult(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)),
                    REQUEST_CODE
                )
            }
            else -> result.notImplemented()
        }
    }

    /** True only for the request of openSettings. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE) {
            return false
        }
        pending?.let { (permission, result) -> result.success(isGranted(permission)) }
        // Cleared so that a later result with the same code answers nothing.
        pending = null
        return true
    }

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(AndroidContext.getInstance(), permission) == PackageManager.PERMISSION_GRANTED
}
