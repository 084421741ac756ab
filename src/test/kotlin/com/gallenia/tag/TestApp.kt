package com.gallenia.tag

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Telephony
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.gallenia.tag.data.GameRepository
import com.gallenia.tag.data.PlayAreaDraft
import com.gallenia.tag.data.model.CreateGameRequest
import com.gallenia.tag.data.model.CreateGameResponse
import com.gallenia.tag.data.model.DefaultBoundary
import com.gallenia.tag.data.remote.GameApi
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.OkHttpClient
import org.junit.rules.ExternalResource
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.server.GameServer
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Runs before the activity starts: points the app at the in-process game server stand-in and lets
 * AppGraph build its singletons anew for this test's application.
 */
class AppRule : ExternalResource() {
    override fun before() {
        System.setProperty("mafiatag.backend", serverUrl)
        System.setProperty("mafiatag.search", "$serverUrl/search")
        AppGraph::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(AppGraph, false)
        PlayAreaDraft.clear()
    }

    /** AppGraph as MainActivity builds it, for tests that act before or without the activity. */
    fun init(): AppGraph = AppGraph.apply { init(ApplicationProvider.getApplicationContext()) }

    /** Joins as [join] says, with every permission granted, then opens the map with the mode screen's Resume. */
    fun openMap(compose: ComposeTestRule, join: suspend GameRepository.() -> Unit): ActivityScenario<MainActivity> {
        runBlocking { init().repository.join() }
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
        )
        return ActivityScenario.launch(MainActivity::class.java).also { compose.onNodeWithText("Resume").performClick() }
    }

    companion object {
        private val server by lazy { GameServer().start() }
        val serverUrl: String get() = "http://127.0.0.1:${server.port}"

        /** A game made as a host's app makes it, straight through the API client. */
        fun createGame(
            durationSeconds: Int = 3600,
            cooldownSeconds: Int = 60,
            relay: String? = "+420111222333",
            intervalSeconds: Int = 60,
        ): CreateGameResponse = GameApi(OkHttpClient(), listOf(serverUrl)).createGame(
            CreateGameRequest(intervalSeconds, cooldownSeconds, durationSeconds, DefaultBoundary.polygon, relay),
        )
    }
}

/**
 * An SMS_RECEIVED intent as the phone's radio hands it over: one 3GPP SMS-DELIVER PDU from an
 * international number, its text in UCS-2.
 */
fun smsReceivedIntent(from: String, text: String, at: Instant = Instant.now()): Intent {
    val digits = from.removePrefix("+")
    val address = (if (digits.length % 2 == 1) "${digits}F" else digits).chunked(2).map { "${it[1]}${it[0]}".toInt(16) }
    val time = at.atZone(ZoneOffset.UTC)
    val stamp = listOf(time.year % 100, time.monthValue, time.dayOfMonth, time.hour, time.minute, time.second, 0)
        .map { it % 10 * 16 + it / 10 }
    val body = text.toByteArray(Charsets.UTF_16BE)
    val header = listOf(0x00, 0x04, digits.length, 0x91) + address + listOf(0x00, 0x08) + stamp + body.size
    val pdu = header.map { it.toByte() }.toByteArray() + body
    return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp")
}

/** A GPS fix, after the phone's clock has moved on by [after] so the location request takes it. */
fun Context.gpsFix(lat: Double, lon: Double, after: Duration = Duration.ofSeconds(5)) {
    ShadowLooper.idleMainLooper(after.toMillis(), TimeUnit.MILLISECONDS)
    shadowOf(getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        },
    )
    shadowOf(Looper.getMainLooper()).idle()
}

/** The map of the MapView the screen shows. */
fun Activity.shownMap(): MapLibreMap {
    fun find(view: View): MapView? =
        view as? MapView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    var map: MapLibreMap? = null
    checkNotNull(find(window.decorView)) { "No map on the screen" }.getMapAsync { map = it }
    shadowOf(Looper.getMainLooper()).idle()
    return checkNotNull(map)
}

/** The system's delivery of an incoming text to the manifest's SMS receiver. */
fun Context.deliverSms(from: String, text: String) = sendBroadcast(smsReceivedIntent(from, text))

/** Passes the app's calls on to the game server stand-in and keeps their paths. */
class Recorder : Dispatcher() {
    val paths = CopyOnWriteArrayList<String>()
    private val client = OkHttpClient()

    override fun dispatch(request: RecordedRequest): MockResponse {
        paths.add(request.path!!.substringBefore('?'))
        val body = request.body.readUtf8().takeIf { request.method == "POST" }?.toRequestBody("application/json".toMediaType())
        val forward = Request.Builder().url(AppRule.serverUrl + request.path).method(request.method!!, body)
        request.getHeader("Authorization")?.let { forward.header("Authorization", it) }
        return client.newCall(forward.build()).execute().use { MockResponse().setResponseCode(it.code).setBody(it.body!!.string()) }
    }
}

val <A : Activity> ActivityScenario<A>.activity: A
    get() {
        var shown: A? = null
        onActivity { shown = it }
        return checkNotNull(shown)
    }

/** The notifications' titles, oldest first. */
fun Context.notificationTitles(): List<String?> = shadowOf(getSystemService(NotificationManager::class.java))
    .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

/** The last text the app handed to the radio. */
fun Context.lastSentSms() = shadowOf(getSystemService(SmsManager::class.java)).lastSentTextMessageParams

/** Waits for the app's background work while the phone's clock runs on, [idle] after each step. */
fun waitFor(timeoutMillis: Long = 5_000, idle: () -> Unit = {}, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Condition not met in $timeoutMillis ms" }
        Thread.sleep(20)
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        idle()
    }
}

/** The same with frames drawn between checks (waitUntil alone does not move Robolectric's clock). */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitFor(idle = this::waitForIdle, condition = condition)

fun ComposeTestRule.waitForText(text: String) = waitFor {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}
