/*
 * Builds a GeoJSON Polygon once, when the object is first used, by parsing a constant coordinate
 * string into a JSON array.
 */
package com.gallenia.tag.data.model

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** Default game-start polygon: a box spanning 14.26 / 14.28, 50.04 / 50.06. */
object DefaultBoundary {
    val polygon: JsonObject =
        JsonObject().apply {
            addProperty("type", "Polygon")
            add("coordinates", JsonParser.parseString(COORDINATES))
        }

    /**
     * Being const, this is inlined, so polygon above can read it even though it is declared later;
     * the ring ends on its first point to close it.
     */
    private const val COORDINATES =
        "[[[14.26,50.04],[14.28,50.04],[14.28,50.06],[14.26,50.06],[14.26,50.04]]]"
}
