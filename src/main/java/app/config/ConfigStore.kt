package app.config

import android.content.Context
import android.content.pm.ApplicationInfo
import app.core.AndroidContext
import org.json.JSONObject

/**
 * The shipped config, `assets/manifest.json`, read once when the application starts.
 */
object ConfigStore {

    var config = JSONObject()
        private set

    fun load(context: Context) {
        config = JSONObject(context.assets.open("manifest.json").bufferedReader().use { it.readText() })
    }

    /** The value under key: a JSONObject, a JSONArray, a plain value, or null when absent. */
    fun getConfig(key: String): Any? = config.opt(key)

    fun getJson(key: String): JSONObject? = config.optJSONObject(key)

    /** Whether the app is debuggable. */
    fun isDebugDefault(): Boolean =
        AndroidContext.application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
