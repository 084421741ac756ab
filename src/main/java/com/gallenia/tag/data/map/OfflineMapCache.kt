/*
 * Downloads map tiles for a viewport and checks whether that viewport was already saved, both
 * through MapLibre's OfflineManager and its asynchronous callbacks. Each region is tagged with
 * metadata built by areaName, the four bounds formatted to three decimals, and isSaved finds
 * earlier downloads by comparing that text. download creates a region, attaches an observer that
 * reports progress until completion, an error or the tile limit, and then activates it. Each of
 * those endings detaches the observer, so onDone fires once.
 */
package com.gallenia.tag.data.map

import android.content.Context

import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

/**
 * Saves an area's map tiles for offline use.
 *
 * Keyed by a quantized viewport bbox so a given area is downloaded once.
 */
class OfflineMapCache(private val context: Context) {

    private val manager = OfflineManager.getInstance(context)

    /**
     * Example: north 45.12345, south 45.1, east 7.6789 and west 7.6 give
     * "area:45.123,45.100,7.679,7.600"; bounds that differ only past the third decimal share a
     * name.
     */
    fun areaName(bounds: LatLngBounds): String =
        "area:%.3f,%.3f,%.3f,%.3f".format(
            bounds.latitudeNorth, bounds.latitudeSouth,
            bounds.longitudeEast, bounds.longitudeWest,
        )

    /** Reports whether this exact viewport area was already downloaded in full. */
    fun isSaved(bounds: LatLngBounds, onResult: (Boolean) -> Unit) {
        val name = areaName(bounds)
        manager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(regions: Array<OfflineRegion>?) {
                // A failed or interrupted download leaves its region behind, so only a region
                // whose status is complete counts.
                val named = regions?.filter { String(it.metadata, Charsets.UTF_8) == name }.orEmpty()
                if (named.isEmpty()) return onResult(false)
                // Status replies arrive separately for each region, so this countdown makes
                // onResult fire once, after the last reply, whether that reply was a status or an
                // error.
                var left = named.size
                var saved = false
                named.forEach { region ->
                    region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                        override fun onStatus(status: OfflineRegionStatus?) {
                            // A null or incomplete status leaves saved unchanged, and a single
                            // complete region is enough for true.
                            saved = saved || status?.isComplete == true
                            if (--left == 0) onResult(saved)
                        }

                        override fun onError(error: String?) {
                            if (--left == 0) onResult(saved)
                        }
                    })
                }
            }

            // A failure to list regions is reported as not saved.
            override fun onError(error: String) = onResult(false)
        })
    }

    /** Downloads [bounds] at zoom 12–16. [onProgress] gets a 0–100 percent; [onDone]
     *  gets null on success or an error message. */
    fun download(
        bounds: LatLngBounds,
        onProgress: (Int, Long, Long) -> Unit,
        onDone: (String?) -> Unit,
    ) {
        val definition = OfflineTilePyramidRegionDefinition(
            STYLE_URL, bounds, MIN_ZOOM, MAX_ZOOM, context.resources.displayMetrics.density,
        )
        manager.createOfflineRegion(
            definition,
            areaName(bounds).toByteArray(Charsets.UTF_8),
            object : OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(region: OfflineRegion) {
                    region.setObserver(object : OfflineRegion.OfflineRegionObserver {
                        override fun onStatusChanged(status: OfflineRegionStatus) {
                            if (status.isComplete) {
                                region.setObserver(null)
                                onDone(null)
                            } else {
                                val required = status.requiredResourceCount
                                // Example: 250 of 1000 resources done gives 25, because the
                                // product is taken as a Long before dividing; zero required
                                // resources reports 0 instead of dividing by zero.
                                val pct = if (required > 0)
                                    (status.completedResourceCount * 100 / required).toInt() else 0
                                onProgress(pct, status.completedResourceCount, required)
                            }
                        }

                        // A failure stops the download, so onDone is called once.
                        override fun onError(error: OfflineRegionError) {
                            region.setObserver(null)
                            region.setDownloadState(OfflineRegion.STATE_INACTIVE)
                            onDone("${error.reason}: ${error.message}")
                        }

                        // Exceeding the tile limit ends the download the same way as an error,
                        // with a message asking for a smaller area.
                        override fun mapboxTileCountLimitExceeded(limit: Long) {
                            region.setObserver(null)
                            region.setDownloadState(OfflineRegion.STATE_INACTIVE)
                            onDone("Area needs more than $limit tiles — pick a smaller play area")
                        }
                    })
                    // Activation happens only after the observer is set, so status changes from
                    // the start of the download reach it.
                    region.setDownloadState(OfflineRegion.STATE_ACTIVE)
                }

                // A region that cannot be created reports its error through onDone without any
                // progress calls.
                override fun onError(error: String) = onDone(error)
            },
        )
    }

    private companion object {
        const val STYLE_URL = "https://tiles.example/style_osm.json"

        // Zoom range of the offline download.
        const val MIN_ZOOM = 12.0
        const val MAX_ZOOM = 16.0
    }
}
