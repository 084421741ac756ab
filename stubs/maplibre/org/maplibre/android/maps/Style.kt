// Stand-in for MapLibre Android's Style (the real SDK's renderer cannot load here): it reads the
// style JSON (asset:// or file://) for its sources and layers and keeps every source and layer
// added later by id, so a screen's map state can be read back.
package org.maplibre.android.maps

import android.content.Context
import org.json.JSONObject
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source
import java.io.File

class Style private constructor(val uri: String) {
    private val sourceMap = linkedMapOf<String, Source>()
    private val layerList = mutableListOf<Layer>()

    fun addSource(source: Source) {
        check(source.id !in sourceMap) { "Source ${source.id} already exists" }
        sourceMap[source.id] = source
    }

    fun addLayer(layer: Layer) {
        check(layerList.none { it.id == layer.id }) { "Layer ${layer.id} already exists" }
        layerList.add(layer)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sourceMap[id] as? T

    fun getLayer(id: String): Layer? = layerList.firstOrNull { it.id == id }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        var uri: String? = null
            private set

        fun fromUri(uri: String): Builder = apply { this.uri = uri }
    }

    internal companion object {
        /** Parses the style document; a missing or invalid one throws, as it would fail to load. */
        fun load(context: Context, uri: String): Style {
            val text = when {
                uri.startsWith("asset://") ->
                    context.assets.open(uri.removePrefix("asset://")).bufferedReader().use { it.readText() }
                uri.startsWith("file://") -> File(uri.removePrefix("file://")).readText()
                else -> error("Only asset:// and file:// styles can be read here: $uri")
            }
            val json = JSONObject(text)
            check(json.getInt("version") == 8) { "Unsupported style version" }
            return Style(uri).apply {
                val sources = json.getJSONObject("sources")
                sources.keys().forEach { addSource(Source(it)) }
                val layers = json.getJSONArray("layers")
                for (i in 0 until layers.length()) {
                    val layer = layers.getJSONObject(i)
                    val sourceId = layer.optString("source").ifEmpty { null }
                    check(sourceId == null || sourceId in sourceMap) { "Layer source $sourceId is missing" }
                    addLayer(Layer(layer.getString("id"), sourceId))
                }
            }
        }
    }
}
