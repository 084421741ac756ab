/*
 * Builds the app's shared services once per process and exposes them as read-only singletons. init
 * must run before any property is read. Every service that needs a Context receives the
 * application context. GameRepository is handed the same SessionLog, RelayQueue and RelayStats
 * instances that are exposed here.
 */
package com.gallenia.tag

import android.content.Context
import com.gallenia.tag.data.BackendConfig
import com.gallenia.tag.data.GameRepository
import com.gallenia.tag.data.local.SessionLog
import com.gallenia.tag.data.local.SessionStore
import com.gallenia.tag.data.location.LocationProvider
import com.gallenia.tag.data.map.OfflineMapCache
import com.gallenia.tag.data.notify.Notifier
import com.gallenia.tag.data.remote.GameApi
import com.gallenia.tag.data.remote.GeocodingApi
import com.gallenia.tag.data.sms.RelayQueue
import com.gallenia.tag.data.sms.RelayStats
import com.gallenia.tag.data.sms.SmsSender
import com.gallenia.tag.data.sms.SmsTrace
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.maplibre.android.MapLibre

/**
 * Minimal manual service locator.
 */
object AppGraph {
    /**
     * Reading any of these lateinit properties before init has assigned it throws
     * UninitializedPropertyAccessException, and the private setters leave init as the only writer.
     */
    lateinit var repository: GameRepository
        private set
    lateinit var locationProvider: LocationProvider
        private set
    lateinit var sessionLog: SessionLog
        private set
    lateinit var notifier: Notifier
        private set
    lateinit var geocodingApi: GeocodingApi
        private set
    lateinit var smsSender: SmsSender
        private set
    lateinit var offlineMapCache: OfflineMapCache
        private set
    lateinit var relayQueue: RelayQueue
        private set
    lateinit var relayStats: RelayStats
        private set
    lateinit var smsTrace: SmsTrace
        private set
    /**
     * This is set only after every property is assigned, so if a constructor throws partway
     * through, the next init call starts again from the top.
     */
    private var initialized = false

    fun init(context: Context) {
        if (initialized) return
        // Long-lived singletons keep the application context rather than the calling Activity, so
        // they do not hold on to one screen's lifetime.
        val app = context.applicationContext
        // MapLibre needs a one-time init before any MapView is created.
        MapLibre.getInstance(app)

        // One client is shared by GameApi and GeocodingApi, so both get the 10 s connect and 20 s
        // read timeouts and one OkHttp connection pool.
        val http = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
        val store = SessionStore(app)
        sessionLog = SessionLog(app)
        relayQueue = RelayQueue(app)
        relayStats = RelayStats(app)
        // Writes made through the repository and through the exposed relayQueue, relayStats or
        // sessionLog reach the same objects.
        repository = GameRepository(
            GameApi(http, BackendConfig.BASE_URLS),
            store,
            sessionLog,
            relayQueue,
            relayStats,
        )
        locationProvider = LocationProvider(app)
        notifier = Notifier(app).apply { ensureChannels() }
        geocodingApi = GeocodingApi(http)
        smsTrace = SmsTrace(app)
        smsSender = SmsSender(app, smsTrace)
        offlineMapCache = OfflineMapCache(app)
        initialized = true
    }
}
