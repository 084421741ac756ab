/*
 * Turns an incoming SMS on the observer's phone into a relay payload and forwards it. onReceive
 * checks the action, rebuilds multipart texts, checks the session's role and game, parses the body
 * with SmsFormat and builds a RelayPayload of the matching kind. The payload is counted and
 * enqueued before any network call. A coroutine on the IO dispatcher then calls repository.relay
 * and removes the queue entry only on a Delivered or Permanent result. relayStats, relayQueue and
 * smsTrace are shared AppGraph state, and a heartbeat follows each send attempt.
 */
package com.gallenia.tag.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsMessage
import com.gallenia.tag.AppGraph
import com.gallenia.tag.data.sms.RelayPayload
import com.gallenia.tag.data.sms.RelayResult
import com.gallenia.tag.data.sms.SmsFormat
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The observer-phone side of the off-grid relay: receives an incoming text,
 * parses it, queues it, and forwards it to the relay. Persist-before-send:
 * the payload hits the relay queue first, and is only removed from it once
 * delivered or permanently rejected.
 */
class SmsRelayReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        // getMessagesFromIntent yields one SmsMessage per PDU, so a long text can arrive split
        // across several entries.
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        if (messages.isEmpty()) return
        val sender = messages.first().originatingAddress ?: return
        // Parts are joined in order, and a part with a null body adds nothing instead of aborting
        // the join.
        val body = messages.joinToString(separator = "") { it.messageBody ?: "" }
        // The first part's timestamp is combined with the sender and the full body to derive each
        // payload's eventId.
        val smsMs = messages.first().timestampMillis

        // AppGraph is initialised with this context before its repository, queue or trace are
        // touched.
        AppGraph.init(context)
        val session = AppGraph.repository.session()
        // Only the observer relays game texts.
        if (session == null || session.role != "observer" || session.hostToken == null) {
            // A missing session, a non-observer role or a null hostToken all end here and are
            // logged as errors.
            AppGraph.smsTrace.add("error", sender, body, "ignored: this phone is not the observer")
            return
        }

        val parsed = SmsFormat.parse(body)
        if (parsed == null) {
            // unknown is expected for non-game messages — not an error worth surfacing
            AppGraph.smsTrace.add("received", sender, body, "not a game message")
            return
        }
        // A text for another game id is logged as received and dropped without being queued.
        if (parsed.gameId != session.gameId) {
            AppGraph.smsTrace.add("received", sender, body, "for game ${parsed.gameId}, not ${session.gameId}")
            return
        }

        // This when is an expression without an else, so it must cover every Parsed subtype. Only
        // Location and Boundary carry coordinates, Boundary adds eventType, and Tag adds outcome.
        val payload = when (parsed) {
            is SmsFormat.Parsed.Location -> RelayPayload(
                id = newId(), kind = "location", gameId = parsed.gameId,
                senderPhone = sender, eventId = SmsFormat.eventId(sender, body, smsMs),
                lat = parsed.lat, lon = parsed.lon,
            )
            is SmsFormat.Parsed.Boundary -> RelayPayload(
                id = newId(), kind = "boundary", gameId = parsed.gameId,
                senderPhone = sender, eventId = SmsFormat.eventId(sender, body, smsMs),
                lat = parsed.lat, lon = parsed.lon, eventType = parsed.eventType,
            )
            is SmsFormat.Parsed.Tag -> RelayPayload(
                id = newId(), kind = "tag", gameId = parsed.gameId,
                senderPhone = sender, eventId = SmsFormat.eventId(sender, body, smsMs),
                outcome = parsed.outcome,
            )
            is SmsFormat.Parsed.Leave -> RelayPayload(
                id = newId(), kind = "leave", gameId = parsed.gameId,
                senderPhone = sender, eventId = SmsFormat.eventId(sender, body, smsMs),
            )
            is SmsFormat.Parsed.Respawn -> RelayPayload(
                id = newId(), kind = "respawn", gameId = parsed.gameId,
                senderPhone = sender, eventId = SmsFormat.eventId(sender, body, smsMs),
            )
        }

        // The received count goes up for every queued payload, whatever the later send result.
        AppGraph.relayStats.received++
        AppGraph.relayQueue.enqueue(payload)
        AppGraph.smsTrace.add("received", sender, body, "parsed ${payload.kind} — queued")

        // Send immediately (async, since a BroadcastReceiver is tight on time),
        // but durability comes from the queue — send, then report health.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The result decides the queue entry: Delivered and Permanent remove it by
                // payload.id, and Retry leaves it in place.
                when (val r = AppGraph.repository.relay(payload)) {
                    is RelayResult.Delivered -> {
                        AppGraph.relayQueue.remove(payload.id)
                        AppGraph.relayStats.forwarded++
                        AppGraph.smsTrace.add("relayed", sender, body, "forwarded ok")
                    }
                    is RelayResult.Permanent -> {
                        // Unrecoverable reject — drop it so it doesn't retry
                        // forever; surface the reason instead.
                        AppGraph.relayQueue.remove(payload.id)
                        AppGraph.relayStats.lastError = r.message
                        AppGraph.smsTrace.add("error", sender, body, "rejected: ${r.message}")
                    }
                    is RelayResult.Retry -> {
                        // transient — keep queued
                        AppGraph.relayStats.lastError = "queued: ${r.message}"
                        AppGraph.smsTrace.add("error", sender, body, "kept queued: ${r.message}")
                    }
                }
                // Delivered does not reset lastError, so this reports the most recent recorded
                // failure, or ok only if none has been recorded.
                AppGraph.repository.sendHeartbeat("after relay: ${AppGraph.relayStats.lastError ?: "ok"}", true)
            } finally {
                // Runs even when relay or sendHeartbeat throws, so the pending broadcast is always
                // finished.
                pending.finish()
            }
        }
    }

    /**
     * A random UUID per payload serves as the key that relayQueue.remove uses.
     */
    private fun newId(): String = UUID.randomUUID().toString()
}
