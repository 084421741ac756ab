// Stand-in for MapLibre Android's MapLibre entry point, which cannot run here: the real map renderer
// is a native library built for Android devices. It only keeps the application context.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        /** One instance per process, holding the application context. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext).also { instance = it }
    }
}
