/*
 * Keeps the app alive while a sync runs: START shows an ongoing notification with the given title
 * and text and makes the service foreground, UPDATE replaces the text, and stopping the service
 * removes the notification.
 */
package com.vpnplatform.vpn_client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

class SyncForegroundService : Service() {
    private var title: String = ""
    private val notifications get() = getSystemService(NotificationManager::class.java)!!

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val text = intent?.getStringExtra("text") ?: ""
        when (intent?.action) {
            ACTION_START -> {
                title = intent.getStringExtra("title") ?: ""
                startForeground(NOTIFICATION_ID, notification(text))
            }
            ACTION_UPDATE -> notifications.notify(NOTIFICATION_ID, notification(text))
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun notification(text: String): Notification {
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, title.ifEmpty { CHANNEL_ID }, NotificationManager.IMPORTANCE_LOW),
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_START = "com.vpnplatform.vpn_client.sync.START"
        const val ACTION_UPDATE = "com.vpnplatform.vpn_client.sync.UPDATE"
        const val CHANNEL_ID = "sync_keepalive"
        const val NOTIFICATION_ID = 7101
    }
}
