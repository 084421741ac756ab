/*
 * Posts local alerts for leaving the play area and for being tagged. Both alerts go on one
 * high-importance channel, and ensureChannels must create that channel before either alert is
 * posted.
 */
package com.gallenia.tag.data.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat

/**
 * Local game alerts (no server involved).
 */
class Notifier(private val context: Context) {

    /**
     * Each alert kind has its own fixed ID. A repeat of one kind replaces its earlier
     * notification, while the two kinds can show side by side.
     */
    private companion object {
        const val CHANNEL_ALERTS = "game_alerts"
        const val ALERT_ID = 42
        const val TAG_ID = 43
    }

    /**
     * Re-creating an existing channel does not change its importance, so IMPORTANCE_HIGH only
     * takes effect when the channel is first created.
     */
    fun ensureChannels() {
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ALERTS,
                "Game alerts",
                NotificationManager.IMPORTANCE_HIGH
            )
        )
    }

    fun showBoundaryExit() {
        val n = NotificationCompat.Builder(context, CHANNEL_ALERTS)
            .setContentTitle("You left the play area")
            .setContentText("Come back inside the boundary!")
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setAutoCancel(true)
            .build()
        context.getSystemService(NotificationManager::class.java).notify(ALERT_ID, n)
    }

    /**
     * The caller's message becomes the notification body text unchanged.
     */
    fun showTagged(message: String) {
        val n = NotificationCompat.Builder(context, CHANNEL_ALERTS)
            .setContentTitle("You've been tagged")
            .setContentText(message)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setAutoCancel(true)
            .build()
        context.getSystemService(NotificationManager::class.java).notify(TAG_ID, n)
    }
}
