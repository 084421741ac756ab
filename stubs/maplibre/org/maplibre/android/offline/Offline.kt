// Stand-in for MapLibre Android's offline regions (the real SDK's tile store is native and cannot
// load here): regions are kept for the application's process; a download counts the tiles of the bounds over
// the zoom range, reports progress per zoom level and completion, and stops past the tile limit;
// a region's status is what its download last reported.
package org.maplibre.android.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.tileCount

class OfflineManager private constructor(private val app: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private val regions = mutableListOf<OfflineRegion>()

    interface ListOfflineRegionsCallback {
        fun onList(regions: Array<OfflineRegion>?)
        fun onError(error: String)
    }

    interface CreateOfflineRegionCallback {
        fun onCreate(region: OfflineRegion)
        fun onError(error: String)
    }

    fun listOfflineRegions(callback: ListOfflineRegionsCallback) {
        val snapshot = synchronized(regions) { regions.toTypedArray() }
        handler.post { callback.onList(snapshot) }
    }

    fun createOfflineRegion(
        definition: OfflineTilePyramidRegionDefinition,
        metadata: ByteArray,
        callback: CreateOfflineRegionCallback,
    ) {
        val region = synchronized(regions) {
            OfflineRegion(regions.size + 1L, definition, metadata, handler).also { regions.add(it) }
        }
        handler.post { callback.onCreate(region) }
    }

    companion object {
        private var instance: OfflineManager? = null

        /**
         * A different application context replaces the kept instance, and with it every region, in
         * this stub; MapLibre's OfflineManager keeps its first instance for the whole process.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): OfflineManager = instance?.takeIf { it.app === context.applicationContext }
            ?: OfflineManager(context.applicationContext).also { instance = it }
    }
}

class OfflineRegion internal constructor(
    val id: Long,
    val definition: OfflineTilePyramidRegionDefinition,
    val metadata: ByteArray,
    private val handler: Handler,
) {
    private var observer: OfflineRegionObserver? = null
    private var status = OfflineRegionStatus(STATE_INACTIVE, 0, definition.tileCountsPerZoom().sum())

    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)
        fun onError(error: OfflineRegionError)
        fun mapboxTileCountLimitExceeded(limit: Long)
    }

    interface OfflineRegionStatusCallback {
        fun onStatus(status: OfflineRegionStatus?)
        fun onError(error: String?)
    }

    fun setObserver(observer: OfflineRegionObserver?) {
        this.observer = observer
    }

    /** Posts the status as of the last reported progress; until then none of its tiles are done. */
    fun getStatus(callback: OfflineRegionStatusCallback) {
        val current = status
        handler.post { callback.onStatus(current) }
    }

    fun setDownloadState(state: Int) {
        // Any state but active is ignored here, so progress that is already posted still arrives;
        // MapLibre's OfflineRegion pauses its download on STATE_INACTIVE.
        if (state != STATE_ACTIVE) return
        val perZoom = definition.tileCountsPerZoom()
        val total = perZoom.sum()
        if (total > TILE_COUNT_LIMIT) {
            handler.post { observer?.mapboxTileCountLimitExceeded(TILE_COUNT_LIMIT) }
            return
        }
        var done = 0L
        perZoom.forEach { count ->
            done += count
            val next = OfflineRegionStatus(STATE_ACTIVE, done, total)
            handler.post {
                status = next
                observer?.onStatusChanged(next)
            }
        }
    }

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1
        const val TILE_COUNT_LIMIT = 6_000L
    }
}

class OfflineRegionStatus(
    val downloadState: Int,
    val completedResourceCount: Long,
    val requiredResourceCount: Long,
) {
    val isComplete: Boolean get() = completedResourceCount >= requiredResourceCount
}

class OfflineRegionError(val reason: String, val message: String)

class OfflineTilePyramidRegionDefinition(
    val styleURL: String?,
    val bounds: LatLngBounds,
    val minZoom: Double,
    val maxZoom: Double,
    val pixelRatio: Float,
) {
    internal fun tileCountsPerZoom(): List<Long> =
        (minZoom.toInt()..maxZoom.toInt()).map { zoom -> tileCount(bounds, zoom) }
}
