/*
 * Keeps one Session as Gson JSON under a single key in private SharedPreferences, so each save
 * replaces the last.
 */
package com.gallenia.tag.data.local

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("mafia_session", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun save(session: Session) {
        prefs.edit().putString(KEY_SESSION, gson.toJson(session)).apply()
    }

    /**
     * Returns null when no session is stored or the stored JSON fails to parse.
     */
    fun load(): Session? = prefs.getString(KEY_SESSION, null)
        ?.let { runCatching { gson.fromJson(it, Session::class.java) }.getOrNull() }

    fun clear() = prefs.edit().remove(KEY_SESSION).apply()

    private companion object {
        const val KEY_SESSION = "session"
    }
}
