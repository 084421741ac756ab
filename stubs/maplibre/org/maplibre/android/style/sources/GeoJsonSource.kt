// Stand-in for MapLibre Android's style sources (the real SDK's renderer cannot load here):
// a source keeps the GeoJSON it was last given.
package org.maplibre.android.style.sources

open class Source(val id: String)

class GeoJsonSource(id: String, geoJson: String? = null) : Source(id) {
    var geoJson: String? = geoJson
        private set

    fun setGeoJson(json: String) {
        geoJson = json
    }
}
