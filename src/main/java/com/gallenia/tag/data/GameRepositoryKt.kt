package com.gallenia.tag.data

import com.gallenia.tag.data.local.LogEntry
import com.gallenia.tag.data.model.SyncEvent

// Maps a local log entry to its sync wire event.

private fun LogEntry.toSyncEvent(): SyncEvent = when (type) {
    "location" ->
        SyncEvent("location", eventId, at, lat = lat, lon = lon, source = source ?: "data")
    "tag" ->
        SyncEvent("tag", eventId, at, outcome = outcome, message = message)
    else ->
        SyncEvent("boundary", eventId, at, lat = lat, lon = lon, eventType = eventType)
}
