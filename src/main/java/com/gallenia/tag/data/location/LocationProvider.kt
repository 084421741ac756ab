/*
 * Wraps fused location updates so callers read the latest fix from a StateFlow that starts null
 * and is only ever set to non-null values. start requests high-accuracy updates delivered on the
 * main looper, stop removes them, and the running flag turns repeated calls to either into no-ops.
 * refreshLastKnown can seed the flow before the first live update arrives.
 */
package com.gallenia.tag.data.location

import android.content.Context
import android.location.Location
import android.os.Looper

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Thin wrapper over Fused Location. Exposes the latest fix as a StateFlow.
 */
class LocationProvider(context: Context) {
    private val client = LocationServices.getFusedLocationProviderClient(context)
    private val _location = MutableStateFlow<Location?>(null)
    val location: StateFlow<Location?> = _location.asStateFlow()

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // A result without a last location is skipped, so the flow keeps its previous fix.
            result.lastLocation?.let { _location.value = it }
        }
    }
    private var running = false

    fun start(intervalMillis: Long) {
        if (running) return
        running = true
        // The fastest interval is half the requested one, so an interval of 10000 ms allows
        // updates as often as every 5000 ms.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMillis)
            .setMinUpdateIntervalMillis(intervalMillis / 2)
            .build()
        client.requestLocationUpdates(request, callback, Looper.getMainLooper())
    }

    fun stop() {
        if (!running) return
        running = false
        client.removeLocationUpdates(callback)
    }

    /** Seeds the location with the last known fix, if there is one. */
    fun refreshLastKnown() {
        client.lastLocation.addOnSuccessListener { loc -> if (loc != null) _location.value = loc }
    }
}
