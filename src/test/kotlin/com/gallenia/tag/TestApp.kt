package com.gallenia.tag

import android.Manifest
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.gallenia.tag.data.PlayAreaDraft
import com.gallenia.tag.data.model.CreateGameRequest
import com.gallenia.tag.data.model.CreateGameResponse
import com.gallenia.tag.data.model.DefaultBoundary
import com.gallenia.tag.data.remote.GameApi
import okhttp3.OkHttpClient
import org.junit.rules.ExternalResource
import stubs.server.GameServer
import java.time.Instant
import java.time.ZoneOffset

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

    companion object {
        private val server by lazy { GameServer().start() }
        val serverUrl: String get() = "http://127.0.0.1:${server.port}"

        /** A game made as a host's app makes it, straight through the API client. */
        fun createGame(durationSeconds: Int = 3600, cooldownSeconds: Int = 60, relay: String? = "+420111222333"): CreateGameResponse =
            GameApi(OkHttpClient(), listOf(serverUrl)).createGame(
                CreateGameRequest(60, cooldownSeconds, durationSeconds, DefaultBoundary.polygon, relay),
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

/** The system's delivery of an incoming text to the receivers that hold the SMS permission. */
fun Context.deliverSms(from: String, text: String) =
    sendBroadcast(smsReceivedIntent(from, text), Manifest.permission.BROADCAST_SMS)

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 5_000) = waitUntil(timeoutMillis) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}
