package com.gallenia.tag.data.location

import com.google.gson.JsonParser

/**
 * Point-in-polygon check against the outer ring of a GeoJSON polygon.
 * Fails open: bad or unparsable data counts as inside.
 */
object Boundary {
    fun contains(geoJson: String, lat: Double, lon: Double): Boolean = runCatching {
        val ring = JsonParser.parseString(geoJson).asJsonObject
            .getAsJsonArray("coordinates").get(0).asJsonArray
        var inside = false
        var j = ring.size() - 1
        for (i in 0 until ring.size()) {
            val pi = ring[i].asJsonArray
            val pj = ring[j].asJsonArray
            val xi = pi[0].asDouble; val yi = pi[1].asDouble
            val xj = pj[0].asDouble; val yj = pj[1].asDouble
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                inside = !inside
            }
            j = i
        }
        inside
    }.getOrDefault(true)
}
