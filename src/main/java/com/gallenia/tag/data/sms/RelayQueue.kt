/*
 * Keeps relay payloads as JSON lines in an app-private file, with every call locked on the
 * instance. File errors are swallowed and reads skip blank or unparseable lines; remove rereads,
 * filters and rewrites the whole file inside the same reentrant lock.
 */
package com.gallenia.tag.data.sms

import android.content.Context
import com.google.gson.Gson
import java.io.File

// Persists relay payloads to disk, one JSON object per line
class RelayQueue(context: Context) {

    private val file = File(context.filesDir, "relay-queue.jsonl")
    private val gson = Gson()

    @Synchronized
    fun enqueue(payload: RelayPayload) {
        runCatching {
            file.appendText(gson.toJson(payload) + "\n")
        }
    }

    @Synchronized
    fun all(): List<RelayPayload> = runCatching {
        if (!file.exists()) return@runCatching emptyList()
        file.readLines()
            .filter { it.isNotBlank() }
            .mapNotNull { line -> runCatching { gson.fromJson(line, RelayPayload::class.java) }.getOrNull() }
    }.getOrElse { emptyList() }

    fun replace(payloads: List<RelayPayload>) {
        synchronized(this) {
            runCatching {
                if (payloads.isEmpty()) {
                    // An empty list deletes the file, so all() then returns an empty list.
                    file.delete()
                } else {
                    file.writeText(payloads.joinToString("") { gson.toJson(it) + "\n" })
                }
            }
        }
    }

    @Synchronized
    fun remove(id: String?) {
        if (id == null) return
        // Payloads whose id is null are kept, since null never equals the non-null id.
        replace(all().filter { it.id != id })
    }
}
