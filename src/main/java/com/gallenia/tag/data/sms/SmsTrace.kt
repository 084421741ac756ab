/*
 * Keeps a capped on-device log of SMS activity as one Gson-encoded entry per line, and formats
 * entries for display. add, recent and clear lock on the instance, and each add reads the whole
 * file, appends one entry, keeps the last 40 and rewrites the file.
 */
package com.gallenia.tag.data.sms

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Rolling on-device log of SMS activity, stored as one JSON entry per
 * line and capped to the most recent entries.
 */
class SmsTrace(context: Context) {
    private val file = File(context.filesDir, "sms-trace.jsonl")
    private val gson = Gson()

    @Synchronized
    fun add(direction: String, peer: String?, text: String, note: String? = null) {
        // Any read or write failure is dropped, so logging does not throw to the caller.
        runCatching {
            // Time is kept in whole seconds; text is cut to 60 characters and note to 80.
            val entry = SmsTraceEntry(
                at = System.currentTimeMillis() / 1000,
                direction = direction,
                peer = peer,
                text = text.take(60),
                note = note?.take(80)
            )
            val all = (readAll() + entry).takeLast(MAX_ENTRIES)
            file.writeText(all.joinToString("") { gson.toJson(it) + "\n" })
        }
    }

    @Synchronized
    fun recent(limit: Int = 5): List<SmsTraceEntry> = readAll().takeLast(limit)

    @Synchronized
    fun clear() { runCatching { file.delete() } }

    private fun readAll(): List<SmsTraceEntry> = runCatching {
        if (!file.exists()) return@runCatching emptyList()
        // Blank lines and lines Gson cannot parse are skipped instead of failing the whole read.
        file.readLines().filter { it.isNotBlank() }.mapNotNull {
            runCatching { gson.fromJson(it, SmsTraceEntry::class.java) }.getOrNull()
        }
    }.getOrDefault(emptyList())

    private companion object {
        const val MAX_ENTRIES = 40
    }
}

fun SmsTraceEntry.displayLine(): String {
    val fmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    // at holds seconds, so it is scaled to milliseconds for Date.
    val time = fmt.format(Date(at * 1000))
    val noteText = note?.let { " ($it)" }.orEmpty()
    // Fields decoded by Gson can be null, so direction falls back to '?' and text to empty; text
    // is shown at 18 characters.
    return "$time ${direction ?: '?'}: ${text?.take(18) ?: ""}$noteText"
}
