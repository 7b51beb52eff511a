/*
 * Holds main-thread state for starting the VPN from a broadcast. startIfPrepared checks VPN
 * consent and posts an ActionTask that carries the broadcast's PendingResult. cancelPending
 * removes the posted timeoutTask and finishes whatever pendingResult is still held.
 */
package app.vpn.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import tasks.ActionTask

/// Starts the VPN from a broadcast when VPN consent is already held.
object PendingVpnStarter {
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    /**
     * cancelPending sets this to null after finishing it, so a later call does not finish the same
     * result twice.
     */
    @JvmField var pendingResult: BroadcastReceiver.PendingResult? = null
    @JvmField var started = false

    /// Removes [timeoutTask] and finishes any held [pendingResult].
    fun cancelPending() {
        mainHandler.removeCallbacks(timeoutTask)
        pendingResult?.finish()
        pendingResult = null
    }

    /**
     * Posts the start to the main thread when VPN consent is already held;
     * without consent [broadcastResult] is finished right away.
     */
    fun startIfPrepared(context: Context, broadcastResult: BroadcastReceiver.PendingResult?) {
        val appContext = context.applicationContext
        // prepare returns null only when consent is already held. Any Intent means the user must
        // still agree, so the broadcast is finished without starting anything.
        val prepare = VpnService.prepare(appContext)
        if (prepare != null) {
            broadcastResult?.finish()
            return
        }
        mainHandler.post(ActionTask(25, broadcastResult, appContext))
    }

    @JvmField val timeoutTask = BridgeRunnable(0)
}
