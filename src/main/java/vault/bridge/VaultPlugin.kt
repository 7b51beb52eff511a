/*
 * Connects a Flutter engine to one VaultBridge, which receives every method-channel call and every
 * completed activity result. Attaching to the engine creates the bridge and registers ten
 * channels, each sending its calls to a matching handler on that bridge. Attaching to an activity
 * gives the bridge that activity and subscribes this plugin to activity and permission results.
 * Those results answer the pending Flutter calls the bridge keeps in session fields and then clear
 * those fields. Leaving the activity answers any pending source-removal request with false, and
 * leaving the engine shuts the bridge down.
 */
package vault.bridge

import android.app.Activity
import android.content.Intent

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.util.concurrent.Callable
import util.ByteUtils

/** The Flutter plugin shell: registers the vault channels and routes activity results to [VaultBridge]. */
class VaultPlugin : FlutterPlugin, ActivityAware, PluginRegistry.ActivityResultListener,
    PluginRegistry.RequestPermissionsResultListener {
    /**
     * Null before the engine attaches and again after it detaches, so every callback reads it
     * first and does nothing without a bridge.
     */
    private var controller: VaultBridge? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // All ten channels share this single instance, so the session fields set by one handler
        // are the ones read back in onActivityResult.
        val bridge = VaultBridge(binding.applicationContext, binding.binaryMessenger)
        MethodChannel(binding.binaryMessenger, "vault/source-removal")
            .setMethodCallHandler { call, result -> bridge.handleSourceRemoval(call, result) }
        MethodChannel(binding.binaryMessenger, "vault/unified-sync-clock")
            .setMethodCallHandler { call, result -> bridge.handleUnifiedSyncClock(call, result) }
        MethodChannel(binding.binaryMessenger, "vault/unified-sync-folder")
            .setMethodCallHandler { call, result -> bridge.handleUnifiedSyncFolder(call, result) }
        MethodChannel(binding.binaryMessenger, bridge.multicastLockChannel)
            .setMethodCallHandler { call, result -> bridge.handleMulticastLock(call, result) }
        MethodChannel(binding.binaryMessenger, "vault/identity")
            .setMethodCallHandler { call, result -> bridge.handleIdentity(call, result) }
        MethodChannel(binding.binaryMessenger, "vault/crypto")
            .setMethodCallHandler { call, result -> bridge.handleCrypto(call, result) }
        MethodChannel(binding.binaryMessenger, "vault/mediastore")
            .setMethodCallHandler { call, result -> bridge.handleMediaStore(call, result) }
        MethodChannel(binding.binaryMessenger, "vault/backup-folder")
            .setMethodCallHandler { call, result -> bridge.handleBackupFolder(call, result) }
        MethodChannel(binding.binaryMessenger, "vault/restore")
            .setMethodCallHandler { call, result -> bridge.handleRestore(call, result) }
        MethodChannel(binding.binaryMessenger, bridge.deviceInfoChannel)
            .setMethodCallHandler { call, result -> bridge.handleDeviceInfo(call, result) }
        // Stored only after every channel is registered, so the activity callbacks below find
        // either no bridge or a fully wired one.
        controller = bridge
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Also used on reattach after a configuration change, so the bridge always holds the
        // current activity instance.
        controller?.activity = binding.activity
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        controller?.activity = null
        // A source-removal request left pending across the detach is answered with false so its
        // Flutter call still completes.
        cancelSourceRemovalSession()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        controller?.activity = null
        cancelSourceRemovalSession()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val gone = controller ?: return
        // The shutdown runs on a new thread, so this callback does not wait for it, and the
        // controller is cleared at once, so later results find no bridge.
        Thread { gone.shutdown() }.start()
        controller = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean {
        // Claims code 4201 and ignores the permissions and grant results passed in.
        return requestCode == 4201
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val bridge = controller
        if (bridge != null) {
            if (requestCode == 4701) {
                // Sends true only for RESULT_OK. The session is then cleared, so a second result
                // for the same code cannot answer the call twice.
                bridge.sourceRemovalSession?.let { session -> session.success(resultCode == Activity.RESULT_OK) }
                bridge.sourceRemovalSession = null
            } else if (requestCode == bridge.recoveryCopyRequestCode) {
                val session = bridge.recoveryCopySession
                if (session != null) {
                    val payload = bridge.recoveryCopyPayload
                    // Both fields are cleared before any work starts, so a repeated result finds
                    // no session and does nothing.
                    bridge.recoveryCopySession = null
                    bridge.recoveryCopyPayload = null
                    val output =
                        if (resultCode == Activity.RESULT_OK && data != null) data.data else null
                    // For example, if the picker is cancelled, resultCode is not RESULT_OK, so
                    // output is null, the payload bytes are wiped and the call receives null.
                    if (output == null || payload == null) {
                        payload?.let { ByteUtils.wipe(it) }
                        session.success(null)
                    } else {
                        // The write is handed to bridge.runInBackground together with the session,
                        // so it does not run on the thread delivering the result.
                        bridge.runInBackground(
                            session,
                            Callable { bridge.writeRecoveryCopy(output, payload) },
                        )
                    }
                }
            } else if (requestCode == bridge.backupFolderRequestCode) {
                val uri = if (resultCode == Activity.RESULT_OK && data != null) data.data else null
                if (uri != null) {
                    // Each grant bit is taken separately from the returned flags. A read-only
                    // grant therefore persists read access alone.
                    val read = data?.flags?.and(Intent.FLAG_GRANT_READ_URI_PERMISSION) ?: 0
                    val write = data?.flags?.and(Intent.FLAG_GRANT_WRITE_URI_PERMISSION) ?: 0
                    bridge.appContext.contentResolver.takePersistableUriPermission(uri, read or write)
                }
                // A cancelled or empty pick is sent to Flutter as null.
                bridge.backupFolderSession?.success(uri?.toString())
                bridge.backupFolderSession = null
            } else if (requestCode == bridge.userFolderRequestCode) {
                val tree =
                    if (resultCode == Activity.RESULT_OK && data != null) data.data else null
                // Counts as persisted only if the result carries the read grant, so a tree
                // returned without it is reported as null even after RESULT_OK.
                val persisted =
                    tree != null && (data?.flags?.and(Intent.FLAG_GRANT_READ_URI_PERMISSION) ?: 0) != 0
                if (persisted) {
                    // Both non-null assertions hold here because persisted implies that tree, and
                    // therefore data, is non-null. Only the read and write bits of the returned
                    // flags are kept.
                    bridge.appContext.contentResolver.takePersistableUriPermission(
                        tree!!,
                        data!!.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
                    )
                }
                bridge.storageSession?.success(if (persisted) tree.toString() else null)
                bridge.storageSession = null
            }
        }
        // Claims every request code the plugin starts activities with, even once the bridge is gone.
        return requestCode == 4701 ||
            requestCode == 4601 ||
            requestCode == 4501 ||
            requestCode == 4301 ||
            requestCode == 4401
    }

    private fun cancelSourceRemovalSession() {
        // Does nothing when no bridge is attached. Otherwise any pending request is answered with
        // false and cleared.
        val bridge = controller ?: return
        val session = bridge.sourceRemovalSession
        session?.success(false)
        bridge.sourceRemovalSession = null
    }
}
