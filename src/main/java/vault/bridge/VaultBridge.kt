package vault.bridge

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.provider.DocumentsContract
import app.auth.bridge.FileText
import app.runner.DispatchRunnable
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import util.ByteUtils
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * What the vault channels share: the calls waiting for an activity result and the request codes
 * they wait on, the multicast lock, the recovery copy on its way to a file, and the executor whose
 * answers reach the Dart side on the main thread.
 */
class VaultBridge(val appContext: Context, messenger: BinaryMessenger) {
    val multicastLockChannel = "vault/multicast-lock"
    val deviceInfoChannel = "vault/device-info"

    /** Request codes: the backup folder picker, the restore folder picker, the recovery copy's save picker. */
    val backupFolderRequestCode = 4301
    val userFolderRequestCode = 4401
    val recoveryCopyRequestCode = 4501

    var activity: Activity? = null
    var backupFolderSession: MethodChannel.Result? = null
    var storageSession: MethodChannel.Result? = null
    var recoveryCopySession: MethodChannel.Result? = null
    var recoveryCopyPayload: ByteArray? = null

    /** The source-removal grant waiting for request 4701. */
    var sourceRemovalSession: MethodChannel.Result? = null
    var multicastLock: WifiManager.MulticastLock? = null
    val mainHandler = Handler(Looper.getMainLooper())

    /** Owns the sync leases this bridge acquires. */
    val ownerId: String = UUID.randomUUID().toString()
    private val executor = Executors.newCachedThreadPool()

    fun handleBackupFolder(call: MethodCall, result: MethodChannel.Result) = VaultMethodHandler(this, 0).onMethodCall(call, result)
    fun handleRestore(call: MethodCall, result: MethodChannel.Result) = VaultMethodHandler(this, 1).onMethodCall(call, result)
    fun handleMulticastLock(call: MethodCall, result: MethodChannel.Result) = VaultMethodHandler(this, 2).onMethodCall(call, result)
    fun handleSourceRemoval(call: MethodCall, result: MethodChannel.Result) = VaultMethodHandler(this, 3).onMethodCall(call, result)
    fun handleUnifiedSyncClock(call: MethodCall, result: MethodChannel.Result) = VaultMethodHandler(this, 4).onMethodCall(call, result)
    fun handleUnifiedSyncFolder(call: MethodCall, result: MethodChannel.Result) = VaultMethodHandler(this, 5).onMethodCall(call, result)
    fun handleDeviceInfo(call: MethodCall, result: MethodChannel.Result) = VaultMethodHandler(this, 6).onMethodCall(call, result)
    fun handleIdentity(call: MethodCall, result: MethodChannel.Result) = VaultMethodHandler(this, 7).onMethodCall(call, result)
    fun handleCrypto(call: MethodCall, result: MethodChannel.Result) = VaultMethodHandler(this, 8).onMethodCall(call, result)
    fun handleMediaStore(call: MethodCall, result: MethodChannel.Result) = VaultMethodHandler(this, 9).onMethodCall(call, result)

    /** Runs [task] off the main thread; its value or error answers [result] on the main thread. */
    fun runInBackground(result: MethodChannel.Result, task: () -> Any?) {
        executor.execute {
            val outcome = try {
                DispatchRunnable(22, result, task())
            } catch (e: Exception) {
                DispatchRunnable(23, result, e)
            }
            mainHandler.post(outcome)
        }
    }

    fun runInBackground(result: MethodChannel.Result, task: Callable<*>) = runInBackground(result) { task.call() }

    /** Writes the recovery copy into the file the save picker gave, wipes it, and answers that file's URI. */
    fun writeRecoveryCopy(output: Uri, payload: ByteArray): String {
        try {
            appContext.contentResolver.openOutputStream(output, "wt")!!.use { it.write(payload) }
        } finally {
            ByteUtils.wipe(payload)
        }
        return output.toString()
    }

    /** The engine is gone: releases this bridge's sync leases and the multicast lock, wipes the recovery copy. */
    fun shutdown() {
        executor.shutdown()
        val leases = synchronized(DocumentSync.lock) { DocumentSync.groups.values.filter { it.owner == ownerId }.map { it.token } }
        for (lease in leases) {
            try {
                GroupReleaseAction(lease, 0).invoke()
            } catch (_: Exception) {
            }
        }
        multicastLock?.let { lock -> while (lock.isHeld) lock.release() }
        recoveryCopyPayload?.let(ByteUtils::wipe)
        recoveryCopyPayload = null
    }

    /** The non-empty string argument [key]. */
    fun requireStringValue(request: MethodCall, key: String): String =
        request.argument<String>(key)?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("$key is required")

    /** A sync argument (group or lease): a non-empty string. */
    fun requireSyncArgument(request: MethodCall, key: String): String = requireStringValue(request, key)

    companion object {
        /**
         * The unified sync folder's operations on [group]: bind, acquire, destinationAvailableBytes,
         * preview and validatePreview; release (with the lease, run through
         * DocumentSync.runGroupOperation) gives the lease back. Any other name is unavailable.
         */
        fun dispatchCall(request: MethodCall, host: VaultBridge, group: String): Any? {
            val context = host.appContext
            return when (request.method) {
                "bind" -> {
                    OwnershipStore.requireTreeUri(context, group, true)
                    DocumentSync.resolveSyncDir(context, group, "ownership", true)
                    DocumentSync.resolveSyncDir(context, group, "stage", true)
                    true
                }
                "acquire" -> {
                    OwnershipStore.requireTreeUri(context, group, true)
                    check(DocumentSync.resolveSyncDir(context, group, "ownership", false).isDirectory) { "not bound" }
                    synchronized(DocumentSync.lock) {
                        check(DocumentSync.groups.values.none { it.group == group }) { "leased" }
                        val file = RandomAccessFile(DocumentSync.childFile(DocumentSync.resolveSyncDir(context, group, "lock", true), "lease"), "rw")
                        try {
                            val lock = checkNotNull(file.channel.tryLock()) { "leased" }
                            val token = UUID.randomUUID().toString()
                            DocumentSync.groups[token] = GroupSession(group, token, host.ownerId, file, lock)
                            token
                        } catch (e: Exception) {
                            file.close()
                            throw e
                        }
                    }
                }
                "destinationAvailableBytes" -> {
                    OwnershipStore.requireTreeUri(context, group, true)
                    StatFs(DocumentSync.resolveSyncDir(context, group, "stage", true).path).availableBytes
                }
                "preview" -> {
                    val entries = scan(context, group)
                    mapOf("entries" to entries, "cursor" to cursor(entries))
                }
                "validatePreview" -> cursor(scan(context, group)) == host.requireStringValue(request, "cursor")
                "release" -> {
                    GroupReleaseAction(host.requireSyncArgument(request, "lease"), 0).invoke()
                    null
                }
                else -> error("unavailable")
            }
        }

        // The folder's files, in path order.
        private fun scan(context: Context, group: String): List<Map<String, Any>> {
            val tree = OwnershipStore.requireTreeUri(context, group, false)
            val entries = ArrayList<Map<String, Any>>()
            FileText.scanTree(tree, context, true, entries, DocumentsContract.getTreeDocumentId(tree), "", 0)
            return entries.sortedBy { it["path"] as String }
        }

        // A preview's cursor: the SHA-256 of its files' paths, sizes and modified times.
        private fun cursor(entries: List<Map<String, Any>>): String {
            val digest = MessageDigest.getInstance("SHA-256")
            for (entry in entries) digest.update("${entry["path"]}\u0000${entry["size"]}\u0000${entry["modified"]}\n".toByteArray())
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
