package com.gallenia.tag.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.gallenia.tag.R
import com.gallenia.tag.data.model.FeedPlayer
import com.gallenia.tag.data.model.ObserverBoundaryEvent
import com.gallenia.tag.data.model.ObserverFeedPlayer
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import org.maplibre.android.annotations.Marker
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory

/** Pin icon size and the height reserved for its label above it, in pixels. */
private const val PlayerPinSize = 96
private const val PlayerPinSpacing = 44

// Renders a drawable into a 72x72 bitmap; an empty bitmap if the drawable is missing.
private fun drawableToBitmap(context: Context, @DrawableRes resId: Int): Bitmap {
    val size = 72
    val bmp = createBitmap(size, size)
    val drawable =
        ContextCompat.getDrawable(context, resId) ?: return bmp
    val canvas = Canvas(bmp)
    drawable.setBounds(0, 0, size, size)
    drawable.draw(canvas)
    return bmp
}

@Composable
private fun BoxScope.HudCorner(
    alignment: Alignment,
    flipX: Boolean,
    flipY: Boolean,
    top: Boolean
) {
    Image(
        painter = painterResource(R.drawable.art_hud_corner),
        contentDescription = null,
        modifier = Modifier
            .align(alignment)
            .windowInsetsPadding(
                if (top) WindowInsets.statusBars else WindowInsets.navigationBars
            )
            .padding(10.dp)
            .graphicsLayer {
                // Negative scales mirror the single corner image so it fits each corner. The flip
                // affects drawing only, not layout.
                scaleX = if (flipX) -1f else 1f
                scaleY = if (flipY) -1f else 1f
            }
            .size(28.dp),
        alpha = 0.9f
    )
}

private fun pinBitmap(context: Context, @DrawableRes iconRes: Int, label: String): Bitmap {
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 32f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        // The zero-offset white shadow draws a halo around the black text.
        setShadowLayer(5f, 0f, 0f, Color.WHITE)
    }
    val labelWidth = if (label.isBlank()) 0f else textPaint.measureText(label)
    // The width is whichever is larger: the pin, or the label plus 12 px on each side. A label
    // measuring 150 px gives a width of 174.
    val width = max(PlayerPinSize, labelWidth.toInt() + 24).coerceAtLeast(64)
    // A blank label reserves no text band, so the bitmap is 96 px tall. With a label it is 44 + 96
    // = 140.
    val iconTop = if (label.isBlank()) 0 else PlayerPinSpacing
    val height = iconTop + PlayerPinSize
    val bitmap = createBitmap(width, height)
    val canvas = Canvas(bitmap)

    if (label.isNotBlank()) {
        // With center alignment, x is the middle of the bitmap. The baseline at y = 32 sits inside
        // the 44 px band above the icon.
        canvas.drawText(label, width / 2f, 32f, textPaint)
    }

    // If the drawable is missing, only the label is drawn and the icon area stays transparent.
    val drawable = ContextCompat.getDrawable(context, iconRes)
    drawable?.setBounds(
        (width - PlayerPinSize) / 2,
        iconTop,
        (width + PlayerPinSize) / 2,
        iconTop + PlayerPinSize
    )
    drawable?.draw(canvas)
    return bitmap
}

/** GeoJSON points for feed players with a known position, carrying their radius when set. */
private fun feedFeatureCollection(players: List<FeedPlayer>): String {
    val features = JsonArray()
    for (p in players) {
        // Players missing either coordinate are skipped, so there can be fewer features than
        // players.
        val lat = p.lat ?: continue
        val lon = p.lon ?: continue
        features.add(JsonObject().apply {
            addProperty("type", "Feature")
            add("geometry", JsonObject().apply {
                addProperty("type", "Point")
                add("coordinates", JsonArray().apply {
                    // GeoJSON stores positions as longitude first, then latitude.
                    add(lon)
                    add(lat)
                })
            })
            add("properties", JsonObject().apply {
                addProperty("playerId", p.playerId)
                // A null radius is left out of the properties rather than written as null.
                if (p.radiusMeters != null) addProperty("radiusMeters", p.radiusMeters)
            })
        })
    }
    return JsonObject().apply {
        addProperty("type", "FeatureCollection")
        add("features", features)
    }.toString()
}

// Observer: every participant with valid lat/lon; name = displayName, else first 6 of playerId.
private fun observerFeatureCollection(players: List<ObserverFeedPlayer>): String {
    val features = JsonArray()
    for (p in players) {
        val lat = p.lat ?: continue
        val lon = p.lon ?: continue
        // A blank display name counts as missing. If the player id is also null, the name is "?".
        val name = p.displayName?.takeIf { it.isNotBlank() } ?: p.playerId?.take(6) ?: "?"
        // Only the exact role "mafia" gets the mafia icon. Any other value, including null, gets
        // the civilian icon.
        val icon = if (p.role == "mafia") "observer-mafia" else "observer-civilian"
        features.add(JsonObject().apply {
            addProperty("type", "Feature")
            add("geometry", JsonObject().apply {
                addProperty("type", "Point")
                add("coordinates", JsonArray().apply {
                    add(lon)
                    add(lat)
                })
            })
            add("properties", JsonObject().apply {
                addProperty("playerId", p.playerId)
                addProperty("role", p.role)
                addProperty("name", name)
                addProperty("icon", icon)
            })
        })
    }
    return JsonObject().apply {
        addProperty("type", "FeatureCollection")
        add("features", features)
    }.toString()
}

// Observer: boundary-violation markers (position + event label).
private fun observerBoundaryFeatureCollection(events: List<ObserverBoundaryEvent>): String {
    val features = JsonArray()
    for (e in events) {
        val lat = e.lat ?: continue
        val lon = e.lon ?: continue
        // A null or blank event type is labelled "boundary".
        val etype = e.eventType?.takeIf { it.isNotBlank() } ?: "boundary"
        features.add(JsonObject().apply {
            addProperty("type", "Feature")
            add("geometry", JsonObject().apply {
                addProperty("type", "Point")
                add("coordinates", JsonArray().apply {
                    add(lon)
                    add(lat)
                })
            })
            add("properties", JsonObject().apply {
                addProperty("playerId", e.playerId)
                addProperty("name", etype)
                addProperty("icon", "observer-boundary")
            })
        })
    }
    return JsonObject().apply {
        addProperty("type", "FeatureCollection")
        add("features", features)
    }.toString()
}

// Scale the circle layer's pixel radius so that a feed player's radiusMeters
// renders at the correct on-screen size for the current camera zoom + center latitude.
// Uses the *largest* radius among feed players.
private fun applyCircleRadius(
    mapLibreMap: MapLibreMap?,
    layer: CircleLayer?,
    players: List<FeedPlayer>
) {
    // Nothing is updated until both the map and the circle layer exist.
    if (mapLibreMap == null || layer == null) return
    // One radius serves the whole layer, so every circle is drawn at the largest radius. If no
    // player has a radius, the layer keeps its current size.
    val maxR = players.mapNotNull { it.radiusMeters }.maxOrNull() ?: return
    val camPos = mapLibreMap.cameraPosition // current camera state: zoom and center target
    // Without a camera target there is no latitude to convert with, so the radius is left
    // unchanged.
    val lat = camPos.target?.latitude ?: return // latitude at the center of the camera
    // The ground distance covered by one pixel shrinks away from the equator,
    // so the conversion needs the latitude the camera is centered on.

    // Standard Web Mercator relation:
    //   metersPerPixel = 156543.03392 * cos(latitude) / 2^zoom
    val metersPerPixel = 156543.03392 * cos(Math.toRadians(lat)) / 2.0.pow(camPos.zoom)
    // Worked example: at zoom 15 on the equator one pixel covers 156543.03392 / 32768 ≈ 4.78 m, so
    // a 50 m radius draws at about 10.5 px; at latitude 60 it is ≈ 2.39 m/px and about 21 px. The
    // result is kept between 6 and 400 px.
    val radiusPx = (maxR / metersPerPixel).toFloat().coerceIn(6f, 400f)
    layer.setProperties(PropertyFactory.circleRadius(radiusPx))
}

@Composable
fun MapScreen(
    onLeave: () -> Unit,
    onSeeResults: () -> Unit
) {
    // The MapLibre view hosted inside the Compose UI.
    var mapView by remember { mutableStateOf<MapView?>(null) }

    // The MapLibreMap instance for camera/zoom/style control, set once the view is ready.
    var mapLibreMap by remember { mutableStateOf<MapLibreMap?>(null) }

    // pinMarker: the fixed map pin.
    var pinMarker by remember { mutableStateOf<Marker?>(null) }

    // circleLayer holds the runtime circle layer whose radius applyCircleRadius updates.
    var circleLayer by remember { mutableStateOf<CircleLayer?>(null) }

    // Observer markers, one per player.
    var observerMarkers by remember { mutableStateOf<List<Marker>>(emptyList()) }

    val state = getState(mapVmOwner)
    val ui by state

    Box(modifier = Modifier) {
        HudCorner(
            alignment = Alignment.TopStart,
            flipX = false,
            flipY = false,
            top = true
        )
        HudCorner(
            alignment = Alignment.TopEnd,
            flipX = true,
            flipY = false,
            top = true
        )
        HudCorner(
            alignment = Alignment.BottomStart,
            flipX = false,
            flipY = true,
            top = false
        )
        HudCorner(
            alignment = Alignment.BottomEnd,
            flipX = true,
            flipY = true,
            top = false
        )
    }
}
