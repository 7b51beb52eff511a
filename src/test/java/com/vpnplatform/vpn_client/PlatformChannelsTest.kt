/*
 * Drives MainActivity's platform channels under Robolectric as the Dart side would, through
 * engine.call, which sends a method call and runs the main looper until a Reply arrives or ten
 * seconds pass. Each test then reads back what the handler did to the device: services and
 * activities queued on the application shadow, notifications and the clipboard from their system
 * services, and settings through the content resolver. Nothing a handler starts runs by itself
 * here, so a test that needs a service builds it from the intent the handler queued. JUnit makes a
 * new instance for each test, so each test gets its own activity and engine.
 */
package com.vpnplatform.vpn_client

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlatformChannelsTest {
    /**
     * setup() takes the activity through its whole start, so the Flutter engine and its channels
     * exist before any call.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val engine = activity.flutterEngine!!
    /**
     * The application shadow queues started and stopped services and activities, and each next*
     * read removes one entry, so reads must follow the order the handler queued them.
     */
    private val app = shadowOf(activity.application)

    @Test
    fun syncKeepAliveShowsUpdatesAndStopsTheNotification() {
        // start only queues a start intent, so the notification exists only once the service built
        // below has run it.
        assertTrue(engine.call("com.vpnplatform.vpn_client/sync", "start", "text" to "Syncing").done)
        val start = app.nextStartedService
        assertEquals("com.vpnplatform.vpn_client.sync.START", start.action)
        assertEquals("VPN Client", start.getStringExtra("title"))
        // The last argument of startCommand is the start id; the update below passes 2 as the
        // second start.
        val service = Robolectric.buildService(SyncForegroundService::class.java, start).create().startCommand(0, 1)
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java)!!)
        val shown = shadowOf(notifications.allNotifications.single())
        assertEquals("VPN Client", shown.contentTitle)
        assertEquals("Syncing", shown.contentText)

        // update queues another start intent, and only after the same service runs it does the
        // single notification show the new text.
        engine.call("com.vpnplatform.vpn_client/sync", "update", "text" to "Half done")
        service.withIntent(app.nextStartedService).startCommand(0, 2)
        assertEquals("Half done", shadowOf(notifications.allNotifications.single()).contentText)

        engine.call("com.vpnplatform.vpn_client/sync", "stop")
        assertEquals(SyncForegroundService::class.java.name, app.nextStoppedService.component!!.className)
    }

    @Test
    fun clipboardClearsOnlyItsOwnText() {
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        engine.call("com.vpnplatform.vpn_client/clipboard", "copy", "text" to "secret")
        // copy marks the clip as sensitive through the IS_SENSITIVE extra on the clip description.
        assertTrue(clipboard.primaryClip!!.description.extras!!.getBoolean("android.content.extra.IS_SENSITIVE"))

        // clearIfSame compares the given text with the current clip: a different text leaves the
        // clip in place, and the same text removes it.
        engine.call("com.vpnplatform.vpn_client/clipboard", "clearIfSame", "text" to "other")
        assertEquals("secret", clipboard.primaryClip!!.getItemAt(0).text.toString())
        engine.call("com.vpnplatform.vpn_client/clipboard", "clearIfSame", "text" to "secret")
        assertFalse(clipboard.hasPrimaryClip())
    }

    @Test
    fun installApkNeedsAPathAndThePermissionThenLaunchesTheInstaller() {
        // A call with no path fails with bad_path.
        assertEquals("bad_path", engine.call("com.vpnplatform.vpn_client/updater", "installApk").code)

        val apk = File(activity.cacheDir, "update.apk").apply { writeText("apk") }
        // While the app may not request installs, the reply is false and the unknown-sources
        // settings screen is started instead.
        assertEquals(false, engine.call("com.vpnplatform.vpn_client/updater", "installApk", "path" to apk.path).value)
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", app.nextStartedActivity.action)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Once installs are allowed, the installer gets an ACTION_VIEW intent for a content URI
        // under the updates authority, and reading that URI returns the cached file's bytes.
        assertEquals(true, engine.call("com.vpnplatform.vpn_client/updater", "installApk", "path" to apk.path).value)
        val install = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.vpnplatform.vpn_client.updates/updates/update.apk", install.data.toString())
        assertEquals("apk", activity.contentResolver.openInputStream(install.data!!)!!.reader().readText())
    }

    @Test
    fun deviceNameFallsBackToTheModelWhenBlank() {
        // device_name is read from Settings.Global, and a blank value such as a single space falls
        // back to Build.MODEL.
        Settings.Global.putString(activity.contentResolver, "device_name", "Kitchen tablet")
        assertEquals("Kitchen tablet", engine.call("com.vpnplatform.vpn_client/android_utils", "deviceName").value)
        Settings.Global.putString(activity.contentResolver, "device_name", " ")
        assertEquals(Build.MODEL, engine.call("com.vpnplatform.vpn_client/android_utils", "deviceName").value)
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        // An unknown method on either channel reaches notImplemented, which Reply records as the
        // code notImplemented.
        assertEquals("notImplemented", engine.call("com.vpnplatform.vpn_client/updater", "frobnicate").code)
        assertEquals("notImplemented", engine.call("com.vpnplatform.vpn_client/clipboard", "paste").code)
    }
}
