/*
 * Keeps one KeepAliveService running for two reasons, "vpn" and "unified_sync", each with its
 * state in a different place: the vpn status in KeepAliveService.vpnStatus, the sync flag and text
 * in the "unified_sync_background" preferences. Starting records the reason and starts the
 * service. Stopping clears that reason, then checks whether the other still holds and either sends
 * a plain start again or sends the stop action.
 */
package app.identity

import android.content.Context
import android.content.Intent
import android.os.Build
import app.vpn.bridge.KeepAliveService
import app.vpn.bridge.NotificationContent

object KeepAliveHelper {

    fun startKeepAlive(
        context: Context,
        reason: String,
        statusTitle: String,
        statusText: String?,
    ) {
        // An unknown reason throws before any state is written or the service is started.
        when (reason) {
            "vpn" -> KeepAliveService.vpnStatus = statusTitle to statusText
            "unified_sync" -> context
                .getSharedPreferences("unified_sync_background", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("active", true)
                .putString("text", statusText)
                .apply()
            else -> throw IllegalArgumentException("unknown keep-alive reason")
        }
        val intent = Intent(context, KeepAliveService::class.java)
        // startForegroundService only exists from API 26 (O), so older devices fall back to a
        // plain start.
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
    }

    fun stopKeepAlive(context: Context, reason: String) {
        when (reason) {
            "vpn" -> KeepAliveService.vpnStatus = null
            "unified_sync" -> context
                .getSharedPreferences("unified_sync_background", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("active", false)
                .apply()
            else -> throw IllegalArgumentException("unknown keep-alive reason")
        }
        val intent = Intent(context, KeepAliveService::class.java)
        val status = KeepAliveService.vpnStatus
        var notification: NotificationContent? = null
        // The vpn status wins: if it is still set, the notification comes from it even while sync
        // is also active.
        if (status != null) {
            notification = NotificationContent("vpn_status", status.first, status.second)
        } else {
            val prefs = context.getSharedPreferences("unified_sync_background", Context.MODE_PRIVATE)
            // A stored null text reads back as the default "", which then gets the stock "Keeping
            // your folders in sync" line.
            val text = if (prefs.getBoolean("active", false)) prefs.getString("text", "") else null
            if (text != null) {
                notification = NotificationContent(
                    "unified_sync_background",
                    "Unified Sync is on",
                    if (text.length == 0) "Keeping your folders in sync" else text,
                )
            }
        }
        // No remaining reason to stay alive: ask the service to stop
        if (notification == null) intent.setAction("com.vpnplatform.vpn_client.KEEP_ALIVE_STOP")
        // Both outcomes go through startService; only the stop action on the intent tells the
        // service to shut down.
        context.startService(intent)
    }
}
