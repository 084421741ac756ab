/*
 * Looks up a town name with a geocoding search and returns named matches, each carrying a single
 * Polygon geometry. searchTown makes a blocking HTTP call and parses the JSON array. It then
 * passes each result's geojson through toPolygon.
 */
package com.gallenia.tag.data.remote

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Town-name -> boundary polygon via OpenStreetMap Nominatim.
 * The app identifies itself via User-Agent.
 */
class GeocodingApi(private val client: OkHttpClient) {
    private companion object {
        const val USER_AGENT = "MafiaTag/0.1 (github.com/example-user/mafia-game)"
    }
    private val gson = Gson()

    data class TownResult(val displayName: String, val polygon: JsonObject)

    /**
     * Blocks the calling thread until the response arrives, and throws on a non-success status.
     * The URL asks for at most five results.
     */
    fun searchTown(query: String): List<TownResult> {
        val q = URLEncoder.encode(query, "UTF-8")
        val req = Request.Builder()
            // The setting mafiatag.search (system property) or MAFIATAG_SEARCH (environment)
            // replaces the search address.
            .url((System.getProperty("mafiatag.search") ?: System.getenv("MAFIATAG_SEARCH")
                ?: "https://nominatim.openstreetmap.org/search") +
                "?format=jsonv2&polygon_geojson=1&limit=5&q=$q")
            .header("User-Agent", USER_AGENT)
            .header("Accept", "application/json")
            .get().build()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // A non-2xx status throws IllegalStateException; for example, a 503 gives "Search
            // failed (503)".
            if (!resp.isSuccessful) error("Search failed (${resp.code})")
            val arr = gson.fromJson(body, JsonArray::class.java)
            val out = mutableListOf<TownResult>()
            for (el in arr) {
                val o = el.asJsonObject
                // Entries that lack a name or a usable polygon are skipped silently, so the list
                // can be shorter than five or empty.
                val name = o.get("display_name")?.asString ?: continue
                val poly = toPolygon(o.get("geojson")) ?: continue
                out.add(TownResult(name, poly))
            }
            return out
        }
    }

    /** Reduce Nominatim geojson to a single Polygon; other geometry types give null. */
    private fun toPolygon(geo: JsonElement?): JsonObject? {
        if (geo == null || !geo.isJsonObject) return null
        val g = geo.asJsonObject
        return when (g.get("type")?.asString) {
            "Polygon" -> g
            "MultiPolygon" -> {
                // Keep the ring with the most vertices across all parts.
                val parts = g.getAsJsonArray("coordinates")
                // Rings from every part are flattened, hole rings included. On a tie, maxByOrNull
                // keeps the first ring, and empty coordinates yield null. For example, rings of 5
                // and 12 points give a Polygon made of only the 12-point ring.
                val ring = parts.flatMap { part -> part.asJsonArray.map { it.asJsonArray } }
                    .maxByOrNull { it.size() } ?: return null
                // Wraps that one ring as the sole ring of a new Polygon object.
                JsonObject().apply {
                    addProperty("type", "Polygon")
                    val rings = JsonArray()
                    rings.add(ring)
                    add("coordinates", rings)
                }
            }
            else -> null
        }
    }
}
