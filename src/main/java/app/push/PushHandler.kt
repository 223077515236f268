/*
 * Serves Flutter's push calls: the names of the registered push providers, whether the app may
 * show notifications, and opening its notification settings. The activity is the context when
 * there is one, and the application otherwise.
 */
package app.push

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import app.core.AndroidContext
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import push.PushRegistry

object PushHandler {
    fun handleCall(activity: Activity?, call: MethodCall, result: MethodChannel.Result) {
        val context = activity ?: AndroidContext.getInstance()
        when (call.method) {
            "push:getProviders" -> result.success(PushRegistry.providers.keys.toList())
            "push:isEnabled" -> result.success(NotificationManagerCompat.from(context).areNotificationsEnabled())
            "push:openSettings" -> {
                val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                // Without an activity the settings start in a task of their own.
                if (activity == null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                // Answers true as soon as the settings start, without waiting for the user to
                // return.
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }
}
