/*
 * Reads device, telephony, network and display values as Context extensions. Each identifier
 * reader first asks DeviceInfoGuard and returns an empty string when it refuses. Otherwise it
 * reads inside runCatching, so any exception gives the caller's default. getImei falls back to
 * getMeid, and getChannelSuffix builds a suffix from the ks or douyin channel readers. The
 * telephonyManager and windowManager properties fetch the system services these readers use.
 */
package app.deviceinfo

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager

import androidx.core.content.ContextCompat
import androidx.core.telephony.TelephonyManagerCompat

import channel.ChannelReader
import crash.DeviceInfoGuard
import douyinchannel.DouyinChannelReader
import kschannel.KsChannelReader

import java.net.NetworkInterface
import java.util.Collections

fun Context.getAndroidId(default: String): String {
    return kotlin.runCatching {
        if (!DeviceInfoGuard.canReadDeviceInfo()) {
            // runCatching is inline, so this return exits getAndroidId itself with an empty string
            // rather than the default.
            return ""
        }

        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).let {
            // One fixed ID value is replaced by default, and a null result also gives default.
            if ("9774d56d682e549c" == it) default else it
        } ?: default
    }.getOrElse {
        default
    }
}

fun Context.getChannelId(): String {
    // A null channel from ChannelReader becomes "unknown".
    return ChannelReader.getChannel(this) ?: "unknown"
}

fun Context.getImei(default: String): String {
    return kotlin.runCatching {
        if (!DeviceInfoGuard.canReadDeviceInfo()) {
            return ""
        }

        // Identifiers are only read while READ_PHONE_STATE is granted; otherwise the default is returned
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // The order is IMEI, then MEID, then default; below API 26 getMeid gives null, so
            // default is used there.
            TelephonyManagerCompat.getImei(telephonyManager) ?: (getMeid() ?: default)
        } else {
            default
        }
    }.getOrElse {
        default
    }
}

fun Context.getSubscriptionId(default: String = ""): String {
    return kotlin.runCatching {
        if (!DeviceInfoGuard.canReadDeviceInfo()) {
            return ""
        }

        TelephonyManagerCompat.getSubscriptionId(telephonyManager).let {
            // Int.MAX_VALUE from the compat call counts as no subscription and gives default.
            if (it != Int.MAX_VALUE) it.toString() else default
        }
    }.getOrElse {
        default
    }
}

/**
 * Only the "wlan0" interface is read. Its bytes become uppercase colon-separated hex, e.g. 0x0A,
 * 0x1B gives "0A:1B". If there is no such interface or address, default is returned.
 */
fun Context.getMacAddress(default: String): String {
    return kotlin.runCatching {
        if (!DeviceInfoGuard.canReadDeviceInfo()) {
            return ""
        }

        // All interfaces are listed at once, and the first whose name is wlan0, ignoring case, is
        // used.
        Collections.list(NetworkInterface.getNetworkInterfaces())
            ?.find { networkInterface ->
                networkInterface.name.equals("wlan0", ignoreCase = true)
            }?.hardwareAddress?.foldIndexed(arrayListOf<String>()) { i, acc, b ->
                acc.also {
                    it.add(
                        String.format(
                            if (i == 0) "%02X" else ":%02X",
                            b
                        )
                    )
                }
            }?.joinToString("") ?: default
    }.getOrElse {
        default
    }
}

fun Context.getMeid(): String? {
    if (!DeviceInfoGuard.canReadDeviceInfo()) {
        // This reader has no runCatching, unlike the others, so exceptions from the MEID read
        // reach the caller.
        return ""
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        return telephonyManager.meid
    }
    return null
}

fun Context.getSimOperator(default: String = ""): String {
    return kotlin.runCatching {
        if (!DeviceInfoGuard.canReadDeviceInfo()) {
            return ""
        }

        // A null operator gives default, and so does a thrown exception.
        telephonyManager.simOperator ?: default
    }.getOrElse {
        default
    }
}

val Context.packageInfo: PackageInfo
    /**
     * Throws when the lookup of this package fails; meta-data is requested along with the info.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    get() = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)

/**
 * The cast throws if the service is missing; every telephony reader here goes through this
 * property.
 */
val Context.telephonyManager: TelephonyManager
    get() = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

fun Context.getChannelSuffix(appChannelId: String): String {
    return kotlin.runCatching {
        if (!DeviceInfoGuard.canReadDeviceInfo()) {
            return ""
        }

       when {
            // For example, appChannelId "ks1" with KsChannelReader returning "abc" gives "-abc"; a
            // null or blank channel gives an empty string.
            appChannelId.startsWith("ks") -> {
                KsChannelReader.getChannel(this).orEmpty().takeIf { it.isNotBlank() }?.let {
                    "-$it"
                }.orEmpty()
            }

            // Prefixes starting with douyin follow the same rule, using DouyinChannelReader.
            appChannelId.startsWith("douyin") -> {
                DouyinChannelReader.getChannel(this).orEmpty().takeIf { it.isNotBlank() }?.let {
                    "-$it"
                }.orEmpty()
            }

            else -> {
                ""
            }
        }
    }.getOrElse {
        ""
    }
}

val Context.windowManager: WindowManager get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

fun Context.getScreenBounds() : Rect{
    // API 30 and later take the maximum window bounds; older versions turn the defaultDisplay
    // metrics into a rectangle at the origin.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        windowManager.maximumWindowMetrics.bounds
    } else {
        DisplayMetrics().apply {
            windowManager.defaultDisplay.getMetrics(this)
        }.run {
            Rect(0, 0, widthPixels, heightPixels)
        }
    }
}
