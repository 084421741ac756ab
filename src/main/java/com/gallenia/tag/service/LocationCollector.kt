/*
 * Turns each non-null fix into a session log entry, then sends it once, either by SMS to the
 * gateway number or by posting it to the repository with the same event id.
 */
package com.gallenia.tag.service

import android.location.Location
import com.gallenia.tag.AppGraph
import com.gallenia.tag.data.local.LogEntry
import com.gallenia.tag.data.sms.SmsFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class LocationCollector(
    private val transport: String,
    private val smsNumber: String?,
    private val scope: CoroutineScope,
    private val gameId: String,
) : FlowCollector<Location?> {
    override suspend fun emit(value: Location?) {
        // Null emissions are dropped without logging or sending.
        val location = value ?: return
        val isSms = transport == "sms"
        val eventId = AppGraph.sessionLog.newEventId()
        AppGraph.sessionLog.append(
            LogEntry(
                eventId = eventId,
                type = "location",
                at = System.currentTimeMillis() / 1000,
                lat = location.latitude,
                lon = location.longitude,
                source = if (isSms) "sms" else "data",
            )
        )
        // With SMS transport and no gateway number, the fix is logged but not sent.
        if (isSms) {
            smsNumber?.let {
                // runCatching swallows send failures, so one failed send does not end the flow
                // collection; the fix stays logged.
                runCatching { AppGraph.smsSender.send(it, SmsFormat.location(gameId, location.latitude, location.longitude)) }
            }
        } else {
            runCatching {
                AppGraph.repository.postLocation(location.latitude, location.longitude, eventId)
            }
        }
    }
}
