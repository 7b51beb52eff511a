/*
 * Routes the VPN method channel. Every call first gets or builds the process-wide TunnelRegistry
 * under VpnState.lock. It then either runs a TunnelAction or BlockTask through
 * MainActivityHolder.runTunnelAction, hands blocking work and the Result to VpnExecutors.io or
 * VpnState.executor, or replies directly. The class also implements SupportSQLiteOpenHelper.Factory,
 * whose create builds a FrameworkSQLiteOpenHelper from the context and the given configuration's
 * name and callback.
 */
package app.vpn.bridge

import actions.BlockTask
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.provider.Settings
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper
import com.vpnplatform.vpn_client.MainActivity
import com.wireguard.android.backend.GoBackend
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import jobs.ConfigJob
import app.tasks.BackgroundTask
import net.NetworkQueryCallable
import tasks.ActionTask
import tunnel.TunnelRegistry
import java.util.concurrent.ConcurrentHashMap

/// Method channel → the shared TunnelRegistry, created on first use.
class VpnMethodHandler(
    val context: Context,
) : MethodChannel.MethodCallHandler, SupportSQLiteOpenHelper.Factory {

    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        val callback = configuration.callback
        val name = configuration.name
        // require throws IllegalArgumentException with this message when name is null or empty, so
        // no FrameworkSQLiteOpenHelper is built.
        require(!name.isNullOrEmpty()) { "Must set a non-null database name to a configuration that uses the no backup directory." }
        return FrameworkSQLiteOpenHelper(context, name, callback, true, true)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The registry is created inside the lock so that concurrent first calls build only one.
        // Later calls just read the stored one, whichever method they ask for.
        val tunnels: TunnelRegistry = synchronized(VpnState.lock) {
            VpnState.registry ?: run {
                val backend = GoBackend(context.applicationContext)
                val created = TunnelRegistry()
                created.backend = backend
                // All fields are set before the registry is stored in VpnState, so a later caller
                // taking the lock sees it fully set up.
                created.tunnels = ConcurrentHashMap()
                created.configs = ConcurrentHashMap()
                created.needUpAfterQuiesce = ConcurrentHashMap.newKeySet()
                VpnState.registry = created
                created
            }
        }
        when (call.method) {
            "getLatestHandshake" -> {
                // The handshake, status, connect, disconnect and stats calls only choose a
                // TunnelAction kind. runTunnelAction receives the call and the result, so reading
                // the tunnel argument and replying happen there, not here.
                MainActivityHolder.runTunnelAction(
                    call, result, TunnelAction(tunnels, TunnelAction.KIND_GET_LATEST_HANDSHAKE),
                )
            }
            "requestPermissionsIfNeeded" -> {
                val currentActivity = MainActivityHolder.activity
                if (currentActivity != null) {
                    // Shows the system consent dialog; the answer arrives with the activity result.
                    // A second request while one is in flight is refused.
                    val intent = VpnService.prepare(currentActivity)
                    if (intent == null) {
                        result.success(true) // consent already held
                    } else if (currentActivity.vpnPermissionResult != null) {
                        result.error("permission_in_progress", "VPN permission request already in progress.", null)
                    } else {
                        // The Result is kept on the activity and answered later, so this call does
                        // not reply now. MainActivity.requestCode identifies this request in the
                        // activity result.
                        currentActivity.vpnPermissionResult = result
                        currentActivity.startActivityForResult(intent, MainActivity.requestCode)
                    }
                } else {
                    // No activity: only report whether consent is held.
                    result.success(VpnService.prepare(context) == null) // null ⇒ granted
                }
            }
            "probeLocalExit" -> {
                val host = call.argument<String>("host")
                val request = call.argument<ByteArray>("request")
                val expected = call.argument<ByteArray>("expected")
                // The byte-array arguments may be null when missing. The Result is passed to
                // BackgroundTask on the io executor, so the reply comes from the job.
                VpnExecutors.io.execute(BackgroundTask(context, host, request, expected, result, 1))
            }
            // True iff the current activity was launched with the `auto_connect` extra.
            "wasLaunchedForAutoConnect" -> {
                // A missing activity, intent or extra all yield false.
                result.success(MainActivityHolder.activity?.intent?.getBooleanExtra("auto_connect", false) ?: false)
            }
            "block" -> {
                MainActivityHolder.runTunnelAction(call, result, BlockTask(2, tunnels, context))
            }
            "disconnect" -> {
                MainActivityHolder.runTunnelAction(call, result, TunnelAction(tunnels, TunnelAction.KIND_DOWN))
            }
            "openVpnSettings" -> {
                // NEW_TASK is required because the context need not be an activity. The reply is
                // sent right after launching, without waiting for the user.
                context.startActivity(
                    Intent(Settings.ACTION_VPN_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                result.success(null)
            }
            "getUnderlyingMtu" -> {
                // The MTU query runs on VpnState.executor, not on the io executor used by the
                // probes.
                VpnState.executor.execute(ActionTask(26, NetworkQueryCallable(context, 2), result))
            }
            "getStatus" -> {
                MainActivityHolder.runTunnelAction(call, result, TunnelAction(tunnels, TunnelAction.KIND_GET_STATUS))
            }
            "connect" -> {
                MainActivityHolder.runTunnelAction(call, result, TunnelAction(tunnels, TunnelAction.KIND_UP))
            }
            "getTransferStats" -> {
                MainActivityHolder.runTunnelAction(
                    call, result, TunnelAction(tunnels, TunnelAction.KIND_GET_TRANSFER_STATS),
                )
            }
            "ipv6SourceFor" -> {
                val host = call.argument<String>("target")
                // A missing port becomes 0, while a missing target is passed on as null.
                val port = call.argument<Int>("port") ?: 0
                VpnExecutors.io.execute(NetworkProbeTask(context, host, port, result, 0))
            }
            "applyConfig" -> {
                val tunnelName = call.argument<String>("tunnelName")
                val config = call.argument<String>("config")
                // Both arguments are checked here, so ConfigJob only gets non-null strings.
                // connect fails for a tunnel until a config is present for it in tunnels.configs.
                if (tunnelName != null && config != null) {
                    VpnState.executor.execute(ActionTask(26, ConfigJob(tunnels, tunnelName, config, 2), result))
                } else {
                    result.error("vpn_error", "Missing tunnelName or config", null)
                }
            }
            else -> result.notImplemented()
        }
    }
}
