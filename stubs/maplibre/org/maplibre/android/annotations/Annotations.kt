// Stand-in for MapLibre Android's marker annotations (the real SDK's renderer cannot load here):
// markers keep their position, title and icon so the map's state can be read back.
package org.maplibre.android.annotations

import android.content.Context
import android.graphics.Bitmap
import org.maplibre.android.geometry.LatLng

class Icon(val bitmap: Bitmap)

class IconFactory private constructor() {
    fun fromBitmap(bitmap: Bitmap): Icon = Icon(bitmap)

    companion object {
        private val instance = IconFactory()

        @JvmStatic
        fun getInstance(context: Context): IconFactory = instance
    }
}

class Marker(var position: LatLng, val title: String?, val icon: Icon?)

class MarkerOptions {
    private var position: LatLng? = null
    private var title: String? = null
    private var icon: Icon? = null

    fun position(position: LatLng): MarkerOptions = apply { this.position = position }

    fun title(title: String): MarkerOptions = apply { this.title = title }

    fun icon(icon: Icon): MarkerOptions = apply { this.icon = icon }

    fun toMarker(): Marker = Marker(checkNotNull(position) { "A marker needs a position" }, title, icon)
}
