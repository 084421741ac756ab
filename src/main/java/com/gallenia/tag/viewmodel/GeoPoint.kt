package com.gallenia.tag.viewmodel

/** One drawn vertex of the play area. */
data class GeoPoint(
    val lat: Double,
    val lon: Double,
)
