/*
 * Holds a latitude and longitude box as minimum and maximum pairs.
 */
package com.gallenia.tag.viewmodel

data class BoundaryBounds(
    val minLat: Double,
    val maxLat: Double,
    val minLon: Double,
    val maxLon: Double,
)
