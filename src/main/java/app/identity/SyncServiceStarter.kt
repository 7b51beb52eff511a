/*
 * Builds one intent with the START action plus title and text extras and hands it to
 * SyncForegroundService.
 */
package app.identity

import android.content.Context
import android.content.Intent
import android.os.Build
import com.vpnplatform.vpn_client.SyncForegroundService

/**
 * Starts the sync foreground service with the given notification title and text;
 * as a foreground service from O on, as a plain started service below.
 */
object SyncServiceStarter {

    fun startSyncService(
        context: Context,
        title: String,
        text: String?,
    ) {
        // text may be null, and the extra is still put, so the service reads null for "text".
        val intent = Intent(context, SyncForegroundService::class.java)
            .setAction("com.vpnplatform.vpn_client.sync.START")
            .putExtra("title", title)
            .putExtra("text", text)

        // Only the start call differs by SDK level; the intent sent is identical either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }
}
