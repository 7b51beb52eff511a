/*
 * What the vpn channel needs of the app's activity and main thread: the MainActivity that is
 * showing (null when none, as in the boot engine), a main-thread Handler for replies, and
 * runTunnelAction, which runs one tunnel operation off the main thread and answers on it.
 */
package app.vpn.bridge

import android.os.Handler
import android.os.Looper
import com.vpnplatform.vpn_client.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import tasks.ActionTask

object MainActivityHolder {
    /** Set by MainActivity when its engine is configured, cleared when it is destroyed. */
    @JvmField @Volatile var activity: MainActivity? = null

    @JvmField val handler = Handler(Looper.getMainLooper())

    /**
     * Reads the `tunnelName` argument and runs [action] on it on VpnState.executor; its value, or
     * its failure as `vpn_error`, reaches [result] on the main thread. A missing name is answered
     * with `vpn_error` at once.
     */
    fun runTunnelAction(call: MethodCall, result: MethodChannel.Result, action: (String) -> Any) {
        val name = call.argument<String>("tunnelName")
        if (name == null) {
            result.error("vpn_error", "Missing tunnelName", null)
            return
        }
        VpnState.executor.execute(ActionTask(26, { action(name) }, result))
    }
}
