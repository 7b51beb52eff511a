/*
 * Routes Flutter method-channel calls to one of five private handlers chosen by the integer kind,
 * all working against the shared MainActivity. The VPN handler checks or requests VPN permission
 * and hands tunnel operations, together with the channel result, to the activity's runTask. The
 * sync handler starts, updates and stops a foreground service. The others report a device name,
 * launch an APK install through a FileProvider URI, and copy or conditionally clear clipboard
 * text. Every handler answers an unknown method name with notImplemented, and each branch either
 * replies itself or hands result on to runTask or to the activity.
 */
package app.channel

import app.identity.SyncServiceStarter
import jobs.ConfigJob
import app.vpn.bridge.TunnelAction
import com.vpnplatform.vpn_client.MainActivity
import com.vpnplatform.vpn_client.SyncForegroundService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.PersistableBundle
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

class MethodChannelHandler(
  val activity: MainActivity,
  val kind: Int,
) : MethodCallHandler {
  /**
   * A new delegate is built on every call, so delegates hold no state between calls; any kind
   * outside 0 to 3 falls through to AndroidUtils.
   */
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // Each instance serves a single channel, selected by kind.
    val handler: MethodCallHandler = when (kind) {
      0 -> Vpn(activity)
      1 -> Sync(activity)
      2 -> Clipboard(activity)
      3 -> Updater(activity)
      else -> AndroidUtils(activity)
    }
    handler.onMethodCall(call, result)
  }

  private class Vpn(
    private val activity: MainActivity,
  ) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
      when (call.method) {
        "requestPermissionsIfNeeded" -> {
          // VpnService.prepare returns null when this app already holds VPN consent, so the caller
          // gets true at once without any dialog.
          val permissionIntent = VpnService.prepare(activity)
          if (permissionIntent == null) {
            result.success(true)
          } else if (activity.vpnPermissionResult != null) {
            result.error("permission_in_progress", "VPN permission request already in progress.", null)
          } else {
            // The reply is deferred: the result is stored on the activity rather than answered
            // here, and it is stored before the consent activity is launched.
            activity.vpnPermissionResult = result
            activity.startActivityForResult(permissionIntent, MainActivity.requestCode)
          }
        }
        "connect" -> {
          // Every tunnel method requires tunnelName, and a missing one is answered with vpn_error
          // before any work starts.
          val tunnelName = call.argument<String>("tunnelName")
          if (tunnelName == null) {
            result.error("vpn_error", "Missing tunnelName", null)
          } else {
            // A TunnelAction is built with a kind constant and then invoked with the tunnel name;
            // result goes to runTask, so this branch does not answer it directly.
            activity.runTask(result) { TunnelAction(activity.tunnels, TunnelAction.KIND_UP)(tunnelName) }
          }
        }
        "disconnect" -> {
          val tunnelName = call.argument<String>("tunnelName")
          if (tunnelName == null) {
            result.error("vpn_error", "Missing tunnelName", null)
          } else {
            activity.runTask(result) { TunnelAction(activity.tunnels, TunnelAction.KIND_DOWN)(tunnelName) }
          }
        }
        "applyConfig" -> {
          val tunnelName = call.argument<String>("tunnelName")
          val config = call.argument<String>("config")
          if (tunnelName == null || config == null) {
            result.error("vpn_error", "Missing tunnelName or config", null)
          } else {
            // Unlike the other tunnel methods, a ConfigJob object is passed to runTask instead of
            // a lambda.
            activity.runTask(result, ConfigJob(activity.tunnels, tunnelName, config, 2))
          }
        }
        "getStatus" -> {
          val tunnelName = call.argument<String>("tunnelName")
          if (tunnelName == null) {
            result.error("vpn_error", "Missing tunnelName", null)
          } else {
            activity.runTask(result) { TunnelAction(activity.tunnels, TunnelAction.KIND_GET_STATUS)(tunnelName) }
          }
        }
        "getTransferStats" -> {
          val tunnelName = call.argument<String>("tunnelName")
          if (tunnelName == null) {
            result.error("vpn_error", "Missing tunnelName", null)
          } else {
            activity.runTask(result) { TunnelAction(activity.tunnels, TunnelAction.KIND_GET_TRANSFER_STATS)(tunnelName) }
          }
        }
        "getLatestHandshake" -> {
          val tunnelName = call.argument<String>("tunnelName")
          if (tunnelName == null) {
            result.error("vpn_error", "Missing tunnelName", null)
          } else {
            activity.runTask(result) { TunnelAction(activity.tunnels, TunnelAction.KIND_GET_LATEST_HANDSHAKE)(tunnelName) }
          }
        }
        "wasLaunchedForAutoConnect" -> {
          // Reads the extra from the intent that launched the activity, and reports false when the
          // extra is absent.
          result.success(activity.intent.getBooleanExtra("auto_connect", false))
        }
        "openVpnSettings" -> {
          activity.startActivity(Intent("android.settings.VPN_SETTINGS"))
          result.success(null)
        }
        else -> {
          result.notImplemented()
        }
      }
    }
  }

  private class Sync(
    private val activity: MainActivity,
  ) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
      // The try covers every branch, so a failure while starting, updating or stopping the service
      // reaches Flutter as sync_keepalive_error, with the exception's class name used when it has
      // no message.
      try {
        when (call.method) {
          "start" -> {
            // A missing title falls back to the app's label, and a missing text is sent as an
            // empty string.
            val title = call.argument<String>("title") ?: activity.applicationInfo.loadLabel(activity.packageManager).toString()
            val text = call.argument<String>("text")
            SyncServiceStarter.startSyncService(activity, title, text ?: "")
            result.success(null)
          }
          "update" -> {
            val text = call.argument<String>("text") ?: ""
            // Update reuses the same service class with a custom action, carrying only the new
            // text.
            activity.startService(
              Intent(activity, SyncForegroundService::class.java)
                .setAction("com.vpnplatform.vpn_client.sync.UPDATE")
                .putExtra("text", text),
            )
            result.success(null)
          }
          "stop" -> {
            activity.stopService(Intent(activity, SyncForegroundService::class.java))
            result.success(null)
          }
          else -> {
            result.notImplemented()
          }
        }
      } catch (error: Exception) {
        result.error("sync_keepalive_error", error.message ?: error.javaClass.simpleName, null)
      }
    }
  }

  private class AndroidUtils(
    private val activity: MainActivity,
  ) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
      if (call.method != "deviceName") {
        result.notImplemented()
      } else {
        result.success(deviceName(activity))
      }
    }

    private fun deviceName(context: Context): String? {
      val deviceName = try {
        Settings.Global.getString(context.contentResolver, "device_name")
      } catch (_: Exception) {
        null
      }

      // Null and blank names are treated alike, so a device name of "  " falls back to
      // Build.MODEL, as does a failed settings read.
      var name: String? = if (deviceName == null || deviceName.isBlank()) null else deviceName

      if (name == null) {
        name = Build.MODEL
      }
      return name
    }
  }

  private class Updater(
    private val activity: MainActivity,
  ) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
      if (call.method != "installApk") {
        result.notImplemented()
      } else {
        val filePath = call.argument<String>("path")
        if (filePath == null) {
          result.error("bad_path", "missing path", null)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
          activity.startActivity(
            Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES")
              .setData(Uri.parse("package:" + activity.packageName)),
          )
          result.success(false)
        } else {
          val file = File(filePath)
          // The authority is the package name plus ".updates" and must match a declared
          // FileProvider; getUriForFile throws if the file lies outside that provider's configured
          // paths.
          val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", file)
          activity.startActivity(
            Intent(Intent.ACTION_VIEW)
              .setDataAndType(uri, "application/vnd.android.package-archive")
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
          )
          result.success(true)
        }
      }
    }
  }

  private class Clipboard(
    private val activity: MainActivity,
  ) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
      val clipboard = activity.getSystemService("clipboard") as ClipboardManager
      when (call.method) {
        "copy" -> {
          val text = call.argument<String>("text") ?: ""
          val clip = ClipData.newPlainText("secret", text)
          val extras = PersistableBundle()
          // This extra marks the clip as sensitive, which recent Android versions use to hide its
          // content in clipboard previews.
          extras.putBoolean("android.content.extra.IS_SENSITIVE", true)
          clip.description.extras = extras
          clipboard.setPrimaryClip(clip)
          result.success(null)
        }
        "clearIfSame" -> {
          // Only the first item's text is compared, and an empty or absent clip gives null, so
          // nothing is cleared.
          val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
          // Clearing only on an exact match keeps anything copied since, e.g. after copying "abc"
          // and then "xyz", clearIfSame("abc") leaves "xyz" in place.
          if (text != null && text == call.argument<String>("text")) {
            // clearPrimaryClip exists only from API 28; older versions overwrite the clipboard
            // with an empty plain-text clip instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
              clipboard.clearPrimaryClip()
            } else {
              clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
            }
          }
          result.success(null)
        }
        else -> {
          result.notImplemented()
        }
      }
    }
  }
}
