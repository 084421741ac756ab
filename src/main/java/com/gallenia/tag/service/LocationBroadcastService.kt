/*
 * Runs a foreground service that, while a session exists and its role is not observer, feeds
 * location fixes into a LocationCollector, which logs each fix and forwards it by SMS or data.
 * onStartCommand reads the session from AppGraph.repository, posts the ongoing notification,
 * starts the LocationProvider at the session's interval and launches a coroutine that collects its
 * location flow. The provider is created in onCreate, so it exists before any start command.
 * onDestroy stops the provider and cancels the scope, which ends the collector.
 */
package com.gallenia.tag.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.gallenia.tag.AppGraph
import com.gallenia.tag.data.location.LocationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps reporting the player's location during a game.
 */
class LocationBroadcastService : Service() {

    /**
     * SupervisorJob keeps a failed child from cancelling the whole scope, so a later start command
     * can still launch a new collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var locationProvider: LocationProvider
    private var collectJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
        locationProvider = LocationProvider(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val session = AppGraph.repository.session()
        // Observers and a missing session report nothing, so the service stops straight after
        // posting its notification.
        if (session == null || session.role == "observer") {
            // A service started with startForegroundService must call startForeground even when
            // it stops at once.
            startForeground(NOTIFICATION_ID, buildNotification(session?.gameId, session?.transport))
            stopSelf()
            return START_NOT_STICKY
        }

        startForeground(NOTIFICATION_ID, buildNotification(session.gameId, session.transport))

        // The interval has a floor of 5 seconds: 2 becomes 5000 ms and 30 becomes 30000 ms.
        val intervalMs = session.updateIntervalSeconds.coerceAtLeast(5) * 1000L
        locationProvider.start(intervalMs)
        locationProvider.refreshLastKnown()

        // A missing transport is treated as data. These values are read once here, so later
        // session changes do not reach this collector. A repeated start replaces the collector.
        val transport = session.transport ?: "data"
        val smsNumber = session.smsGatewayNumber
        val gameId = session.gameId
        collectJob?.cancel()
        collectJob = scope.launch {
            val collector = LocationCollector(
                transport = transport,
                smsNumber = smsNumber,
                scope = this,
                gameId = gameId,
            )
            locationProvider.location.collect(collector)
        }

        // START_STICKY lets the system recreate the service with a null intent, which works here
        // because the session comes from the repository, not the intent.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        locationProvider.stop()
        // Cancelling the scope also cancels collectJob, so no fix is emitted after destruction.
        scope.cancel()
        super.onDestroy()
    }

    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Location sharing",
            NotificationManager.IMPORTANCE_LOW,
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun buildNotification(gameId: String?, transport: String?): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Mafia Tag")
            .setContentText(
                if (transport == "sms") {
                    "Texting your location for game $gameId"
                } else {
                    "Sharing your location in game $gameId"
                }
            )
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    companion object {
        private const val CHANNEL_ID = "location_sharing"
        private const val NOTIFICATION_ID = 1

        // Callers rely on onStartCommand calling startForeground on every path, which both
        // branches do.
        fun start(context: Context) {
            val intent = Intent(context, LocationBroadcastService::class.java)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LocationBroadcastService::class.java))
        }
    }
}
