/*
 * Stores relay counters and the last error message in private SharedPreferences, each setter
 * saving asynchronously through apply.
 */
package com.gallenia.tag.data.sms

import android.content.Context

class RelayStats(context: Context) {
    private val prefs = context.getSharedPreferences("relay_stats", Context.MODE_PRIVATE)

    var received: Int
        get() = prefs.getInt("received", 0)
        set(value) = prefs.edit().putInt("received", value).apply()

    var forwarded: Int
        get() = prefs.getInt("forwarded", 0)
        set(value) = prefs.edit().putInt("forwarded", value).apply()

    var lastError: String?
        get() = prefs.getString("lastError", null)
        set(value) = prefs.edit().putString("lastError", value).apply()

    /**
     * Clears every key, so the getters fall back to 0 and null.
     */
    fun reset() = prefs.edit().clear().apply()
}
