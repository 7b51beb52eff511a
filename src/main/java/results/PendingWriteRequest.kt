package results

import android.app.Activity
import android.app.PendingIntent
import io.flutter.plugin.common.MethodChannel
import vault.bridge.VaultBridge

/**
 * Run on the main thread with the media store's write request for verified files (kind 1: the
 * source-removal grant): shows it from the activity as request 4701 and keeps the call's Result
 * in the bridge's sourceRemovalSession, which VaultPlugin answers from the activity result.
 */
class PendingWriteRequest(
    private val bridge: VaultBridge,
    private val activity: Activity,
    private val result: MethodChannel.Result,
    private val request: PendingIntent,
    kind: Int,
) : Runnable {
    override fun run() {
        if (bridge.sourceRemovalSession != null || bridge.activity !== activity) {
            result.error("unavailable", "Open the app to confirm.", null)
            return
        }
        bridge.sourceRemovalSession = result
        try {
            activity.startIntentSenderForResult(request.intentSender, 4701, null, 0, 0, 0)
        } catch (e: Exception) {
            bridge.sourceRemovalSession = null
            result.error("unavailable", "Open the app to confirm.", null)
        }
    }
}
