package com.gallenia.tag.data.local

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.util.UUID

/**
 * JSONL persistent log. [LogEntry]s appended as one JSON object per line at
 * [File] under `filesDir/session-log.jsonl`. Lines that are blank or fail to
 * parse are skipped on read; `clear()` deletes the file.
 *
 * All methods are synchronous.
 */
class SessionLog(context: Context) {
    private val file = File(context.filesDir, "session-log.jsonl")
    private val gson = Gson()

    /**
     * Locks per instance; two SessionLog objects on the same file do not exclude each other.
     */
    @Synchronized
    fun append(entry: LogEntry) {
        // Write errors are swallowed; a failed append loses the entry.
        runCatching {
            file.appendText(gson.toJson(entry) + "\n")
        }
    }

    @Synchronized
    fun readAll(): List<LogEntry> = runCatching {
        // A missing file or a read error gives an empty list.
        if (!file.exists()) emptyList() else file.readLines()
            .filter { it.isNotBlank() }
            .mapNotNull { runCatching { gson.fromJson(it, LogEntry::class.java) }.getOrNull() }
    }.getOrDefault(emptyList())

    @Synchronized
    fun clear() {
        runCatching { file.delete() }
    }

    /** UUIDv4 string for `LogEntry.eventId`. */
    fun newEventId(): String = UUID.randomUUID().toString()
}
