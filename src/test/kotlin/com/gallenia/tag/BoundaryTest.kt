/*
 * Checks Boundary.contains, which takes latitude before longitude even though GeoJSON stores [lon,
 * lat]. Points in either arm of an L-shaped polygon are inside, and the notch and points past an
 * edge are outside. Text that is not JSON, or a polygon without coordinates, counts as inside.
 */
package com.gallenia.tag

import com.gallenia.tag.data.location.Boundary
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BoundaryTest {
    @Test
    fun boundaryContainsPointsInsideTheOuterRingAndFailsOpen() {
        // An L shape: the notch at the top right is outside.
        val l = """{"type":"Polygon","coordinates":[[[14.0,50.0],[14.2,50.0],[14.2,50.1],[14.1,50.1],[14.1,50.2],[14.0,50.2],[14.0,50.0]]]}"""
        assertTrue(Boundary.contains(l, 50.05, 14.15))
        assertTrue(Boundary.contains(l, 50.15, 14.05))
        assertFalse(Boundary.contains(l, 50.15, 14.15))
        assertFalse(Boundary.contains(l, 49.99, 14.05))
        assertFalse(Boundary.contains(l, 50.05, 14.25))
        assertTrue(Boundary.contains("not json", 0.0, 0.0))
        assertTrue(Boundary.contains("""{"type":"Polygon"}""", 0.0, 0.0))
    }
}
