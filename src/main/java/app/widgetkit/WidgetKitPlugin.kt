/*
 * Stores key-value strings for the home-screen widgets in a private preferences file and asks the
 * app's widgets to redraw. setItem writes with apply(), which updates the in-memory preferences at
 * once and queues the disk write.
 */
package app.widgetkit

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import app.core.AndroidContext
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** The data that the home-screen widgets read, and their reload. */
object WidgetKitPlugin {
    private fun data() = AndroidContext.getInstance().getSharedPreferences("widgetkit", Context.MODE_PRIVATE)

    fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "widgetkit:setItem" -> {
                // Any value is stored as its toString(), so 3 is read back as "3". A null value
                // removes the key.
                data().edit().putString(call.argument("key"), call.argument<Any>("value")?.toString()).apply()
                result.success(true)
            }
            "widgetkit:getItem" -> result.success(data().getString(call.argument("key"), null))
            "widgetkit:reloadAllTimelines" -> {
                reloadAllTimelines()
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /** Asks each widget provider of the app to update all its widgets. */
    private fun reloadAllTimelines() {
        val context = AndroidContext.getInstance()
        val manager = AppWidgetManager.getInstance(context)
        // Only providers from this package are updated, each one with the ids of all its placed
        // widgets.
        manager.installedProviders.filter { it.provider.packageName == context.packageName }.forEach {
            context.sendBroadcast(
                Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(it.provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, manager.getAppWidgetIds(it.provider))
            )
        }
    }
}
