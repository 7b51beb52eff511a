/*
 * Receives the boot broadcast and hands it to PendingVpnStarter, which starts the VPN's headless
 * engine when the VPN consent is held and holds the broadcast (goAsync) until the start is over.
 */
package com.vpnplatform.vpn_client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.vpn.bridge.PendingVpnStarter

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            PendingVpnStarter.startIfPrepared(context, goAsync())
        }
    }
}
