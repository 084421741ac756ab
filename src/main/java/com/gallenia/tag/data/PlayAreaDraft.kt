/*
 * Holds one nullable polygon JsonObject for the whole process. set replaces it and clear resets it
 * to null. Collectors of polygon receive the latest value.
 */
package com.gallenia.tag.data

import com.google.gson.JsonObject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The in-progress play-area polygon, kept as a process-global singleton.
 */
object PlayAreaDraft {
    private val _polygon = MutableStateFlow<JsonObject?>(null)
    val polygon: StateFlow<JsonObject?> = _polygon.asStateFlow()

    fun set(polygon: JsonObject?) { _polygon.value = polygon }
    fun clear() = set(null)
}
