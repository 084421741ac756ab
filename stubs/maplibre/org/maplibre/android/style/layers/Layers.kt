// Stand-in for MapLibre Android's style layers and their properties (the real SDK's renderer
// cannot load here): a layer keeps its source and the last value of each property.
package org.maplibre.android.style.layers

class PropertyValue<T>(val name: String, val value: T)

open class Layer(val id: String, val sourceId: String?) {
    private val values = linkedMapOf<String, Any?>()

    val properties: Map<String, Any?> get() = values

    fun setProperties(vararg properties: PropertyValue<*>) {
        properties.forEach { values[it.name] = it.value }
    }
}

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>): CircleLayer = apply { setProperties(*properties) }
}

class FillLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>): FillLayer = apply { setProperties(*properties) }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>): LineLayer = apply { setProperties(*properties) }
}

/**
 * Colours stay the Int given here, unlike MapLibre's factory, which turns an Int colour into an
 * rgba string value.
 */
object PropertyFactory {
    @JvmStatic fun fillColor(color: Int) = PropertyValue("fill-color", color)
    @JvmStatic fun lineColor(color: Int) = PropertyValue("line-color", color)
    @JvmStatic fun lineWidth(width: Float) = PropertyValue("line-width", width)
    @JvmStatic fun circleColor(color: Int) = PropertyValue("circle-color", color)
    @JvmStatic fun circleOpacity(opacity: Float) = PropertyValue("circle-opacity", opacity)
    @JvmStatic fun circleStrokeColor(color: Int) = PropertyValue("circle-stroke-color", color)
    @JvmStatic fun circleStrokeWidth(width: Float) = PropertyValue("circle-stroke-width", width)
    @JvmStatic fun circleRadius(radius: Float) = PropertyValue("circle-radius", radius)
}
