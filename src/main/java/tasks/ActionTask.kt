/*
 * Two steps of the vpn channel, by kind.
 * 26: runs [first], a function of no argument, off the main thread (the executor it is handed to)
 *     and answers [second], the call's Result, on the main thread through DispatchRunnable: 25
 *     with the value, 26 with the failure's message as `vpn_error`.
 * 25: the boot start, posted to the main thread by PendingVpnStarter with [first] the boot
 *     broadcast's PendingResult and [second] the application context. It holds the broadcast,
 *     starts the headless engine (the vpn and boot_resume channels) and posts the timeout that
 *     finishes the broadcast should the engine's Dart not report the resume over first. Only the
 *     first start of a process does this; a later one finishes its broadcast at once.
 */
package tasks

import android.content.BroadcastReceiver
import android.content.Context
import app.identity.FlutterEngineInitializer
import app.runner.DispatchRunnable
import app.vpn.bridge.MainActivityHolder
import app.vpn.bridge.PendingVpnStarter
import io.flutter.plugin.common.MethodChannel

class ActionTask(val kind: Int, val first: Any?, val second: Any?) : Runnable {
    override fun run() {
        if (kind == 25) {
            val pendingResult = first as BroadcastReceiver.PendingResult?
            if (PendingVpnStarter.started) {
                pendingResult?.finish()
                return
            }
            PendingVpnStarter.started = true
            PendingVpnStarter.pendingResult = pendingResult
            PendingVpnStarter.mainHandler.postDelayed(PendingVpnStarter.timeoutTask, BOOT_TIMEOUT_MS)
            FlutterEngineInitializer.initFlutterEngine(second as Context)
            return
        }
        @Suppress("UNCHECKED_CAST")
        val callable = first as () -> Any?
        val result = second as MethodChannel.Result
        val answer = try {
            DispatchRunnable(25, result, callable())
        } catch (e: Exception) {
            DispatchRunnable(26, result, e.message ?: e.toString())
        }
        MainActivityHolder.handler.post(answer)
    }

    companion object {
        /** How long the boot broadcast is held at most: under the 10 s Android allows a receiver. */
        const val BOOT_TIMEOUT_MS = 9_000L
    }
}
