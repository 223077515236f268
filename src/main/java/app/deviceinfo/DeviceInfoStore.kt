/*
 * Gathers device, app and screen details and, when App.readPhoneState is set, phone identifiers,
 * and stores each in a multi-process MMKV file while mirroring it in an in-memory map. All writes
 * go through putValue, so the map holds only what this process has written since it started. The
 * OAID values are written later through saveIds, once OaidHelper gets its callback.
 */
package app.deviceinfo

import android.content.pm.PackageManager
import android.os.Build
import app.config.App
import app.core.AndroidContext
import app.core.DeviceIdProvider
import com.tencent.mmkv.MMKV

object DeviceInfoStore {
    val store = MMKV.mmkvWithID("device_info", MMKV.MULTI_PROCESS_MODE)
    val cache: MutableMap<String, Any?> by lazy { mutableMapOf() }

    /**
     * Returns the live map itself rather than a copy, so later writes show through to the caller.
     */
    fun snapshot(): Map<String, Any?> = cache

    // 先写入缓存，再按值的类型保存到 MMKV
    private inline fun <reified T> MMKV.putValue(name: String, value: T) {
        cache[name] = value
        when (T::class) {
            Int::class -> encode(name, value as Int)
            String::class -> encode(name, value as String)
            Long::class -> encode(name, value as Long)
            else -> throw RuntimeException("not support type with ${T::class.java}")
        }
    }

    // 值为空白时沿用已保存的值
    fun saveValue(obj: MMKV, name: String, value: String) {
        if (!value.isBlank()) {
            obj.putValue(name, value)
        } else {
            obj.putValue(name, obj.decodeString(name) ?: "")
        }
    }

    fun saveIds(oaid: String?, vaid: String?, aaid: String?) {
        // Null identifiers become empty strings, so the String branch always applies and a null
        // clears any earlier value.
        store.putValue("oaid", oaid ?: "")
        store.putValue("vaid", vaid ?: "")
        store.putValue("aaid", aaid ?: "")
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun saveDeviceInfo(app: AndroidContext) {
        store.putValue("brand", Build.BRAND)
        store.putValue("model", Build.MODEL)
        // This is the plain channel id for now; the block below overwrites it with a suffixed
        // value when phone-state reading is allowed.
        store.putValue("from", app.getChannelId())
        store.putValue("deviceid", DeviceIdProvider.getDeviceId())

        store.putValue("os", "android")
        store.putValue("osv", Build.VERSION.SDK_INT)
        val pi = AndroidContext.getInstance().packageInfo
        store.putValue("appv", pi.versionName)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Both branches store a Long, so "appc" keeps one MMKV type on every SDK level; for
            // example, a versionCode of 42 is stored as 42L.
            store.putValue("appc", pi.longVersionCode)
        } else {
            store.putValue("appc", pi.versionCode.toLong())
        }
        val scrRect = AndroidContext.getInstance().getScreenBounds()
        store.putValue("sw", scrRect.width())
        store.putValue("sh", scrRect.height())

        if (App.readPhoneState) {
            // Starts the OAID lookup; its identifiers arrive later through OaidHelper.onSupport
            // and saveIds, not here.
            OaidHelper.initSdk(app)
            val ctx = AndroidContext.getInstance()
            saveValue(store, "imei", ctx.getImei(""))
            saveValue(store, "aid", ctx.getAndroidId(""))
            saveValue(store, "mac", ctx.getMacAddress(""))
            saveValue(store, "imsi", ctx.getSubscriptionId())
            saveValue(store, "oper", ctx.getSimOperator())
            store.putValue("from", app.getChannelId() + ctx.getChannelSuffix(
                app.getChannelId()
            ))
        }
    }
}
