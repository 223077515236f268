/*
 * Exercises small calls on the shared channel: push notification state, runtime permission checks,
 * widget items, file paths and unknown method names. It also covers getPlatformVersion on two
 * other channels. Settings screens are checked through the intents recorded by the activity's
 * shadow.
 */
package top.brimetor.mua

import android.Manifest
import android.app.Activity
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class SmallJobsTest : AppHarness() {

    @Before
    fun start() {
        launch()
    }

    @Test
    fun push() {
        // No push providers are reported here, so the list is empty.
        assertEquals(emptyList<String>(), base("push:getProviders"))
        assertEquals(true, base("push:isEnabled"))
        // Turning notifications off in the NotificationManager shadow flips push:isEnabled to
        // false.
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals(false, base("push:isEnabled"))
        assertEquals(true, base("push:openSettings"))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun permissionCheckAndOpenSettings() {
        val camera = mapOf("permission" to Manifest.permission.CAMERA)
        assertEquals(false, base("permission:check", camera))
        // permission:openSettings replies only when the settings activity returns a result. Until
        // then the reply list stays empty. After the grant, even a cancelled result gives true, so
        // the answer is a fresh check rather than the result code.
        val replies = send(BASE, "permission:openSettings", camera)
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        assertTrue(replies.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals(true, replies[0]!![0])
        assertEquals(true, base("permission:check", camera))
    }

    @Test
    fun widgetItemsPathsAndUnknownNames() {
        assertEquals(true, base("widgetkit:setItem", mapOf("key" to "k", "value" to "v")))
        assertEquals("v", base("widgetkit:getItem", mapOf("key" to "k")))
        assertEquals(true, base("widgetkit:reloadAllTimelines"))
        // path:shared names a directory that exists, while path:document is the app's files
        // folder.
        val shared = File(base("path:shared") as String)
        assertTrue(shared.isDirectory)
        assertEquals(app.filesDir.absolutePath, base("path:document"))
        // Unknown names, with or without a known prefix, answer notImplemented, which arrives as a
        // null reply.
        assertNull(call(BASE, "nothing:here"))
        assertNull(call(BASE, "path:unknown"))
    }

    @Test
    fun platformVersions() {
        // Both channels give the same getPlatformVersion text; any other method on cf_mid_flight
        // is notImplemented.
        assertEquals("Android 15", call("cf_mid_flight", "getPlatformVersion")!![0])
        assertEquals("Android 15", call("cf_base_log", "getPlatformVersion")!![0])
        assertNull(call("cf_mid_flight", "other"))
    }
}
