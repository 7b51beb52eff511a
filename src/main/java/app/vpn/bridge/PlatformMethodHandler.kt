/*
 * Answers Flutter method-channel calls for one MainActivity, and mode chooses which group of
 * methods the instance serves. Each branch reads its arguments from the MethodCall and acts
 * through Android services: foreground service intents, the clipboard, the package installer or
 * global settings. It then replies on the Result, and unknown method names get notImplemented.
 * Only the mode 0 branch turns thrown exceptions into an error reply.
 */
package app.vpn.bridge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PersistableBundle
import android.provider.Settings
import androidx.core.content.FileProvider
import app.identity.SyncServiceStarter
import com.vpnplatform.vpn_client.MainActivity
import com.vpnplatform.vpn_client.SyncForegroundService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/// Platform MethodChannel handler. [mode] picks the channel:
///   * 0 — sync keep-alive service lifecycle (`start`, `stop`, `update`);
///   * 1 — clipboard (`copy`, `clearIfSame`);
///   * 2 — `installApk`;
///   * otherwise — `deviceName`.
class PlatformMethodHandler(
    val activity: MainActivity,
    val mode: Int,
) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val context = activity
        when (mode) {
            0 -> try {
                when (call.method) {
                    "start" -> {
                        // A missing title falls back to the app's label, so startSyncService
                        // always receives a non-null title. A missing text becomes the empty
                        // string.
                        val title = call.argument<String>("title")
                            ?: context.applicationInfo.loadLabel(context.packageManager).toString()
                        val text = call.argument<String>("text") ?: ""
                        SyncServiceStarter.startSyncService(context, title, text)
                        result.success(null)
                    }
                    "stop" -> {
                        // stopService returns false when the service is not running, but the reply
                        // is success either way.
                        context.stopService(Intent(context, SyncForegroundService::class.java))
                        result.success(null)
                    }
                    "update" -> {
                        val text = call.argument<String>("text") ?: ""
                        // Sent through startService so the service receives the new text in its
                        // start command; no title is sent with an update.
                        context.startService(
                            Intent(context, SyncForegroundService::class.java)
                                .setAction("com.vpnplatform.vpn_client.sync.UPDATE")
                                .putExtra("text", text),
                        )
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                // Any exception in the three sync methods is reported as sync_keepalive_error.
                // When the exception has no message, its simple class name is used instead.
                result.error("sync_keepalive_error", e.message ?: e::class.java.simpleName, null)
            }
            1 -> {
                // The clipboard service is looked up for every call in this mode, before the
                // method name is checked.
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                when (call.method) {
                    "copy" -> {
                        // A missing text argument copies an empty string.
                        val clip = ClipData.newPlainText("secret", call.argument<String>("text") ?: "")
                        // Mark the clip as sensitive so the system hides its content.
                        val extras = PersistableBundle()
                        extras.putBoolean("android.content.extra.IS_SENSITIVE", true)
                        clip.description.extras = extras
                        cm.setPrimaryClip(clip)
                        result.success(null)
                    }
                    "clearIfSame" -> {
                        // Clears the clipboard only while it still holds the given text.
                        val current = cm.primaryClip
                            ?.takeIf { it.itemCount > 0 }
                            ?.getItemAt(0)
                            ?.text
                            ?.toString()
                        // A null provided text never clears anything, because current must be
                        // non-null to match. For example, clipboard "abc" with text "abc" is
                        // cleared, while text "abd" leaves it alone.
                        val provided = call.argument<String>("text")
                        if (current != null && current == provided) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                cm.clearPrimaryClip()
                            } else {
                                // No clearPrimaryClip before API 28 — set an empty clip instead.
                                cm.setPrimaryClip(ClipData.newPlainText("", ""))
                            }
                        }
                        // Replies success whether or not the clipboard was cleared.
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
            2 -> {
                if (call.method != "installApk") {
                    result.notImplemented()
                } else {
                    val path = call.argument<String>("path")
                    // Without a path nothing is launched, and the call fails with bad_path.
                    if (path == null) {
                        result.error("bad_path", "missing path", null)
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        !context.packageManager.canRequestPackageInstalls()
                    ) {
                        // Send the user to the "install unknown apps" setting first.
                        context.startActivity(
                            Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES")
                                .setData(Uri.parse("package:" + context.packageName)),
                        )
                        // false means only the settings page was opened and no install started;
                        // the caller has to call installApk again once the permission is granted.
                        result.success(false)
                    } else {
                        // The authority is the package name plus ".updates", so it must match a
                        // FileProvider declared with that authority. getUriForFile throws if the
                        // file lies outside that provider's configured paths.
                        val authority = context.packageName + ".updates"
                        val uri = FileProvider.getUriForFile(context, authority, File(path))
                        // NEW_TASK and the read-URI grant let the installer open the content URI.
                        // A reply of true means the installer was launched, not that installation
                        // finished.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        )
                        result.success(true)
                    }
                }
            }
            else -> {
                if (call.method != "deviceName") {
                    result.notImplemented()
                } else {
                    // Falls back to Build.MODEL when the setting is missing or blank.
                    val name = try {
                        // The lookup is guarded, so a failing read behaves like a missing setting.
                        Settings.Global.getString(context.contentResolver, "device_name")
                    } catch (_: Exception) {
                        null
                    }?.takeIf { it.isNotBlank() } ?: Build.MODEL
                    result.success(name)
                }
            }
        }
    }
}
