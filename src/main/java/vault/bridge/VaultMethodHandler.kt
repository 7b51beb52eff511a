/*
 * Routes Flutter method-channel calls to platform work, with the `kind` fixed at construction
 * choosing which group of method names is understood. Most calls are handed to
 * bridge.runInBackground together with a task object whose integer argument picks the operation.
 * Some calls are answered directly on the calling thread. Picker calls store the pending
 * MethodChannel.Result in a session field on the shared bridge and launch an activity for result,
 * leaving that Result unanswered here. The multicast lock, the pending sessions and the recovery
 * payload all live on the bridge, so every handler instance built on the same bridge sees them.
 */
package vault.bridge

import app.tasks.BackgroundTask
import crypto.KeyWrapper
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import app.identity.HardwareIdentity
import app.runner.DispatchRunnable
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import util.ByteUtils

// `kind` selects which platform channel this handler serves.
class VaultMethodHandler(private val bridge: VaultBridge, private val kind: Int) : MethodChannel.MethodCallHandler {

	override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
		// Kinds 0 to 8 each have their own branch, and any other value falls to the media branch
		// at the end.
		when (kind) {
			// Only "pick" opens the read-only folder picker here; every other method name on this
			// channel goes to BridgeCall with selector 6.
			0 -> if (call.method == "pick") {
				// A still pending pick is settled before a new one starts.
				bridge.backupFolderSession?.success(null)
				// The session is stored before the launch, so a failed launch has to clear it
				// again below.
				bridge.backupFolderSession = result
				val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
					Intent.FLAG_GRANT_READ_URI_PERMISSION or
						Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
				)
				try {
					val activity = bridge.activity
						?: throw IllegalStateException("This vault action requires the app to be open")
					activity.startActivityForResult(intent, bridge.backupFolderRequestCode)
				}
				catch (_: Exception) {
					// Clearing the session before replying with the error keeps a later pick from
					// calling success(null) on a Result that has already been answered.
					bridge.backupFolderSession = null
					result.error("vault_backup_folder", "Folder picker unavailable.", null)
				}
			} else {
				bridge.runInBackground(result, BridgeCall(call, bridge, 6))
			}
			1 -> try {
				// Of these methods, "write", "digest" and "abandon" go to VaultTask, and the
				// others, apart from the picker, go to BridgeCall with selectors 0 to 3.
				when (call.method) {
					"validateUserFolderGrant" -> bridge.runInBackground(result, BridgeCall(bridge, call, 0))
					"availableBytes" -> bridge.runInBackground(result, BridgeCall(bridge, call, 1))
					"pickUserFolder" -> {
						// A still pending pick is settled before a new one starts; the new one waits only once started.
						bridge.storageSession?.success(null)
						// Unlike kind 0, the new Result is stored only after the launch succeeds.
						// If there is no activity, the throw reaches the catch below, which
						// replies with an error while no session holds the Result.
						bridge.storageSession = null
						val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
							Intent.FLAG_GRANT_READ_URI_PERMISSION or
								Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
								Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
						)
						val activity = bridge.activity
							?: throw IllegalStateException("This vault action requires the app to be open")
						activity.startActivityForResult(intent, bridge.userFolderRequestCode)
						bridge.storageSession = result
					}
					"open" -> bridge.runInBackground(result, BridgeCall(bridge, call, 2))
					"write" -> bridge.runInBackground(result, VaultTask(call, 0))
					"commit" -> bridge.runInBackground(result, BridgeCall(bridge, call, 3))
					"abandon" -> bridge.runInBackground(result, VaultTask(call, 2))
					"digest" -> bridge.runInBackground(result, VaultTask(call, 1))
					else -> result.notImplemented()
				}
			} catch (e: Exception) {
				result.error("vault_restore_error", e.message, null)
			}
			2 -> try {
				when (call.method) {
					"acquire" -> {
						// The lock is created lazily once and kept on the bridge. It is
						// reference-counted, so each "acquire" needs a matching "release" before
						// the lock is actually let go.
						if (bridge.multicastLock == null) {
							bridge.multicastLock = (bridge.appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
								.createMulticastLock("vault-mdns").apply { setReferenceCounted(true) }
						}
						bridge.multicastLock?.acquire()
						result.success(null)
					}
					"release" -> {
						// If the lock was never created this is a no-op that still reports
						// success. Releasing more times than it was acquired makes a
						// reference-counted lock throw, which the catch reports as
						// vault_multicast_error.
						bridge.multicastLock?.release()
						result.success(null)
					}
					else -> result.notImplemented()
				}
			} catch (e: Exception) {
				result.error("vault_multicast_error", e.message, null)
			}
			3 -> when {
				// "supported" is answered on every SDK level. Every other method needs API 30 (R)
				// or newer and gets an error below that.
				call.method == "supported" -> result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
				Build.VERSION.SDK_INT < Build.VERSION_CODES.R ->
					result.error("unavailable", "Recoverable media trash is unavailable.", null)
				call.method == "grant" -> {
					val activity = bridge.activity
					// A grant is refused while another source-removal session is pending, so only
					// one runs at a time.
					if (activity == null || bridge.sourceRemovalSession != null) {
						result.error("unavailable", "Open the app to confirm.", null)
					} else {
						val tree = call.argument<String?>("tree")
						val items = call.argument<List<Map<String, Any>>?>("items")
						// Unlike the other calls, grant starts its own Thread and passes the
						// activity and the Result straight into the task.
						Thread(BackgroundTask(items, bridge, tree, activity, result, 0)).start()
					}
				}
				else -> bridge.runInBackground(result, BridgeCall(call, bridge, 4))
			}
			// Kinds 4 and 5 ignore the method name at this level and pass the whole call to their
			// task.
			4 -> bridge.runInBackground(result, VaultTask(call, 3))
			5 -> bridge.runInBackground(result, BridgeCall(call, bridge, 5))
			6 -> when (call.method) {
				"deviceInfo" -> bridge.runInBackground(result, DeviceInfoTask(bridge, 3))
				else -> result.notImplemented()
			}
			7 -> try {
				when (call.method) {
					"sign" -> {
						val message = call.argument<ByteArray?>("message")
							?: return result.error("invalid_argument", "message is required", null)
						// A missing account is passed on as an empty string rather than rejected.
						val account = call.argument<String?>("account") ?: ""
						result.success(HardwareIdentity.loadOrCreateIdentity(bridge.appContext, account).sign(message))
					}
					"publicKey" -> {
						val account = call.argument<String?>("account") ?: ""
						result.success(HardwareIdentity.loadOrCreateIdentity(bridge.appContext, account).publicKey())
					}
					"deleteAll" -> result.success(HardwareIdentity.deleteIdentityAliases())
					"hardwareBacking" -> {
						val account = call.argument<String?>("account") ?: ""
						// If the backing is not a HardwareBacking, the cast throws and the caller
						// receives vault_identity_error.
						val backing = HardwareIdentity.loadOrCreateIdentity(bridge.appContext, account).hardwareBacking as HardwareBacking
						result.success(mapOf(
							"insideSecureHardware" to backing.insideSecureHardware,
							"strongBox" to backing.strongBox,
							"securityLevel" to backing.securityLevel,
							"exportAttemptReturnedNull" to backing.exportAttemptReturnedNull,
						))
					}
					else -> result.notImplemented()
				}
			} catch (e: Exception) {
				result.error("vault_identity_error", e.message, null)
			}
			8 -> try {
				val ctx = bridge.appContext
				when (call.method) {
					"protect" -> {
						val plain = call.argument<ByteArray?>("plain")
							?: return result.error("invalid_argument", "plain is required", null)
						// Transport keys and the recovery credential are sealed under two separate
						// aliases, so deleting the recovery alias leaves transport data readable.
						result.success(KeyWrapper.wrap(plain, "vault_transport_keys_wrap"))
					}
					"unprotect" -> {
						val sealed = call.argument<ByteArray?>("sealed")
							?: return result.error("invalid_argument", "sealed is required", null)
						result.success(KeyWrapper.unwrap(sealed, "vault_transport_keys_wrap"))
					}
					"protectRecoveryCredential" -> {
						val plain = call.argument<ByteArray?>("plain")
							?: return result.error("invalid_argument", "plain is required", null)
						result.success(KeyWrapper.wrap(plain, "vault_tier1_recovery_credential_wrap"))
					}
					"unprotectRecoveryCredential" -> {
						val sealed = call.argument<ByteArray?>("sealed")
							?: return result.error("invalid_argument", "sealed is required", null)
						result.success(KeyWrapper.unwrap(sealed, "vault_tier1_recovery_credential_wrap"))
					}
					"deleteRecoveryCredentialKey" -> {
						// Deletion is skipped when the alias is absent, so calling this repeatedly
						// still succeeds.
						val store = java.security.KeyStore.getInstance("AndroidKeyStore")
						store.load(null)
						if (store.containsAlias("vault_tier1_recovery_credential_wrap")) {
							store.deleteEntry("vault_tier1_recovery_credential_wrap")
						}
						result.success(null)
					}
					"privateSecurityDirectory" ->
						result.success(ctx.noBackupFilesDir.absolutePath)
					"exportRecoveryCopy" -> {
						if (bridge.recoveryCopySession != null) {
							throw IllegalStateException("Recovery file picker already open.")
						}
						val bytes = call.argument<ByteArray?>("bytes")
							?: throw IllegalStateException("Recovery copy required.")
						// Sizes 1 through 8192 are accepted, so an empty array or one of 8193
						// bytes is rejected. These throws, like the "already open" throw, end in
						// the generic vault_crypto_error reply.
						if (bytes.size !in 1..8192) {
							throw IllegalStateException("Invalid recovery copy.")
						}
						bridge.recoveryCopySession = result
						// The stored payload is a copy, separate from the array that came with the
						// call.
						bridge.recoveryCopyPayload = bytes.copyOf()
						try {
							val activity = bridge.activity
								?: throw IllegalStateException("This vault action requires the app to be open")
							activity.startActivityForResult(
								Intent(Intent.ACTION_CREATE_DOCUMENT)
									.addCategory(Intent.CATEGORY_OPENABLE)
									.setType("application/octet-stream")
									.putExtra(Intent.EXTRA_TITLE, "vault-recovery.encrypted")
									.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
								bridge.recoveryCopyRequestCode,
							)
						} catch (_: Exception) {
							// On a failed launch the copied bytes are wiped before the reference
							// is dropped.
							bridge.recoveryCopyPayload?.let(ByteUtils::wipe)
							bridge.recoveryCopyPayload = null
							bridge.recoveryCopySession = null
							result.error("recovery_file_error", "Recovery file picker unavailable.", null)
						}
						// A DispatchRunnable holding this same Result is scheduled on the main
						// handler 300,000 ms (five minutes) later.
						bridge.mainHandler.postDelayed(DispatchRunnable(21, bridge, result), 300_000L)
					}
					else -> result.notImplemented()
				}
			} catch (_: Exception) {
				// Every failure in this branch gets the same fixed message, and the exception text
				// is not passed on.
				result.error("vault_crypto_error", "Protected recovery storage unavailable.", null)
			}
			else -> try {
				// "checkPermission" and "requestPermission" always answer "denied" without
				// checking anything.
				when (call.method) {
					"scan" -> bridge.runInBackground(result, DeviceInfoTask(bridge, call.argument<List<String>?>("allowedBucketIds")?.toSet(), 0))
					"length" -> {
						val id = call.argument<String?>("localId") ?: return result.error("invalid_argument", "localId is required", null)
						bridge.runInBackground(result, SafSelectionTask(bridge, id))
					}
					"readAt" -> {
						val id = call.argument<String?>("localId") ?: return result.error("invalid_argument", "localId is required", null)
						// Numbers are read as Number and then converted, so either integer width
						// arriving from Dart is accepted for offset and length.
						val offset = call.argument<Number?>("offset")?.toLong() ?: return result.error("invalid_argument", "offset is required", null)
						val length = call.argument<Number?>("length")?.toInt() ?: return result.error("invalid_argument", "length is required", null)
						bridge.runInBackground(result, SafSelectionTask(bridge, id, offset, length))
					}
					"listBuckets" -> bridge.runInBackground(result, DeviceInfoTask(bridge, 2))
					"firstEligibleFile" -> bridge.runInBackground(result, DeviceInfoTask(bridge, call.argument<List<String>?>("allowedBucketIds")?.toSet(), 1))
					"videoPreview" -> {
						val source = call.argument<String?>("source")
						// Without a "maxEdge" argument, the preview size defaults to 256.
						val maxEdge = call.argument<Int?>("maxEdge") ?: 256
						bridge.runInBackground(result, VideoThumbnailTask(source, bridge, maxEdge))
					}
					"checkPermission" -> result.success("denied")
					"requestPermission" -> result.success("denied")
					else -> result.notImplemented()
				}
			} catch (e: Exception) {
				result.error("vault_mediastore_error", e.message, null)
			}
		}
	}
}
