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
class VaultMethodHandler(private val plugin: VaultBridge, private val kind: Int) : MethodChannel.MethodCallHandler {

	override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
		when (kind) {
			0 -> if (call.method == "pick") {
				// A still pending pick is settled before a new one starts.
				plugin.syncSession?.success(null)
				plugin.syncSession = result
				val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
					Intent.FLAG_GRANT_READ_URI_PERMISSION or
						Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
				)
				try {
					val activity = plugin.activity
						?: throw IllegalStateException("This vault action requires the app to be open")
					activity.startActivityForResult(intent, plugin.primaryPort)
				}
				catch (_: Exception) {
					plugin.syncSession = null
					result.error("vault_backup_folder", "Folder picker unavailable.", null)
				}
			} else {
				plugin.runInBackground(result, BridgeCall(call, plugin, 6))
			}
			1 -> try {
				when (call.method) {
					"validateUserFolderGrant" -> plugin.runInBackground(result, BridgeCall(plugin, call, 0))
					"availableBytes" -> plugin.runInBackground(result, BridgeCall(plugin, call, 1))
					"pickUserFolder" -> {
						// A still pending pick is settled before a new one starts; the new one waits only once started.
						plugin.storageSession?.success(null)
						plugin.storageSession = null
						val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
							Intent.FLAG_GRANT_READ_URI_PERMISSION or
								Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
								Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
						)
						val activity = plugin.activity
							?: throw IllegalStateException("This vault action requires the app to be open")
						activity.startActivityForResult(intent, plugin.secondaryPort)
						plugin.storageSession = result
					}
					"open" -> plugin.runInBackground(result, BridgeCall(plugin, call, 2))
					"write" -> plugin.runInBackground(result, VaultTask(call, 0))
					"commit" -> plugin.runInBackground(result, BridgeCall(plugin, call, 3))
					"abandon" -> plugin.runInBackground(result, VaultTask(call, 2))
					"digest" -> plugin.runInBackground(result, VaultTask(call, 1))
					else -> result.notImplemented()
				}
			} catch (e: Exception) {
				result.error("vault_restore_error", e.message, null)
			}
			2 -> try {
				when (call.method) {
					"acquire" -> {
						if (plugin.multicastLock == null) {
							plugin.multicastLock = (plugin.appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
								.createMulticastLock("vault-mdns").apply { setReferenceCounted(true) }
						}
						plugin.multicastLock?.acquire()
						result.success(null)
					}
					"release" -> {
						plugin.multicastLock?.release()
						result.success(null)
					}
					else -> result.notImplemented()
				}
			} catch (e: Exception) {
				result.error("vault_multicast_error", e.message, null)
			}
			3 -> when {
				call.method == "supported" -> result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
				Build.VERSION.SDK_INT < Build.VERSION_CODES.R ->
					result.error("unavailable", "Recoverable media trash is unavailable.", null)
				call.method == "grant" -> {
					val activity = plugin.activity
					if (activity == null || plugin.multicastSession != null) {
						result.error("unavailable", "Open the app to confirm.", null)
					} else {
						val tree = call.argument<String?>("tree")
						val items = call.argument<List<Map<String, Any>>?>("items")
						Thread(BackgroundTask(items, plugin, tree, activity, result, 0)).start()
					}
				}
				else -> plugin.runInBackground(result, BridgeCall(call, plugin, 4))
			}
			4 -> plugin.runInBackground(result, VaultTask(call, 3))
			5 -> plugin.runInBackground(result, BridgeCall(call, plugin, 5))
			6 -> when (call.method) {
				"deviceInfo" -> plugin.runInBackground(result, DeviceInfoTask(plugin, 3))
				else -> result.notImplemented()
			}
			7 -> try {
				when (call.method) {
					"sign" -> {
						val message = call.argument<ByteArray?>("message")
							?: return result.error("invalid_argument", "message is required", null)
						val account = call.argument<String?>("account") ?: ""
						result.success(HardwareIdentity.loadOrCreateIdentity(plugin.appContext, account).sign(message))
					}
					"publicKey" -> {
						val account = call.argument<String?>("account") ?: ""
						result.success(HardwareIdentity.loadOrCreateIdentity(plugin.appContext, account).publicKey())
					}
					"deleteAll" -> result.success(HardwareIdentity.deleteIdentityAliases())
					"hardwareBacking" -> {
						val account = call.argument<String?>("account") ?: ""
						val backing = HardwareIdentity.loadOrCreateIdentity(plugin.appContext, account).hardwareBacking as HardwareBacking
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
				val ctx = plugin.appContext
				when (call.method) {
					"protect" -> {
						val plain = call.argument<ByteArray?>("plain")
							?: return result.error("invalid_argument", "plain is required", null)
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
						if (plugin.benchmarkSession != null) {
							throw IllegalStateException("Recovery file picker already open.")
						}
						val bytes = call.argument<ByteArray?>("bytes")
							?: throw IllegalStateException("Recovery copy required.")
						if (bytes.size !in 1..8192) {
							throw IllegalStateException("Invalid recovery copy.")
						}
						plugin.benchmarkSession = result
						plugin.benchmarkPayload = bytes.copyOf()
						try {
							val activity = plugin.activity
								?: throw IllegalStateException("This vault action requires the app to be open")
							activity.startActivityForResult(
								Intent(Intent.ACTION_CREATE_DOCUMENT)
									.addCategory(Intent.CATEGORY_OPENABLE)
									.setType("application/octet-stream")
									.putExtra(Intent.EXTRA_TITLE, "vault-recovery.encrypted")
									.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
								plugin.tertiaryPort,
							)
						} catch (_: Exception) {
							plugin.benchmarkPayload?.let(ByteUtils::wipe)
							plugin.benchmarkPayload = null
							plugin.benchmarkSession = null
							result.error("recovery_file_error", "Recovery file picker unavailable.", null)
						}
						plugin.mainHandler.postDelayed(DispatchRunnable(21, plugin, result), 300_000L)
					}
					else -> result.notImplemented()
				}
			} catch (_: Exception) {
				result.error("vault_crypto_error", "Protected recovery storage unavailable.", null)
			}
			else -> try {
				when (call.method) {
					"scan" -> plugin.runInBackground(result, DeviceInfoTask(plugin, call.argument<List<String>?>("allowedBucketIds")?.toSet(), 0))
					"length" -> {
						val id = call.argument<String?>("localId") ?: return result.error("invalid_argument", "localId is required", null)
						plugin.runInBackground(result, SafSelectionTask(plugin, id))
					}
					"readAt" -> {
						val id = call.argument<String?>("localId") ?: return result.error("invalid_argument", "localId is required", null)
						val offset = call.argument<Number?>("offset")?.toLong() ?: return result.error("invalid_argument", "offset is required", null)
						val length = call.argument<Number?>("length")?.toInt() ?: return result.error("invalid_argument", "length is required", null)
						plugin.runInBackground(result, SafSelectionTask(plugin, id, offset, length))
					}
					"listBuckets" -> plugin.runInBackground(result, DeviceInfoTask(plugin, 2))
					"firstEligibleFile" -> plugin.runInBackground(result, DeviceInfoTask(plugin, call.argument<List<String>?>("allowedBucketIds")?.toSet(), 1))
					"videoPreview" -> {
						val source = call.argument<String?>("source")
						val maxEdge = call.argument<Int?>("maxEdge") ?: 256
						plugin.runInBackground(result, VideoThumbnailTask(source, plugin, maxEdge))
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
