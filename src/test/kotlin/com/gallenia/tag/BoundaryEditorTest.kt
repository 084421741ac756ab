/*
 * Drives MainActivity's play-area map editor under Robolectric through the Compose rule: it is
 * opened from the Observer screen, a town is picked from a search, areas are drawn by taps, and
 * search errors are shown. Results are read back from PlayAreaDraft.polygon, a GeoJSON Polygon
 * object, and from the map the activity shows. AppRule must be in place before the compose rule
 * launches the activity, which the rule orders enforce.
 */
package com.gallenia.tag

import android.Manifest
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.gallenia.tag.data.PlayAreaDraft
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BoundaryEditorTest {
    /**
     * Order 0 makes AppRule the outer rule, so it is set up before the activity starts and torn
     * down after it finishes.
     */
    @get:Rule(order = 0)
    val app = AppRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Every test starts here. The hint assertion confirms the editor is open before any input is
     * given.
     */
    private fun openEditor() {
        compose.onNodeWithText("Observer").performClick()
        compose.onNodeWithText("Choose play area (map)").performClick()
        compose.onNodeWithText("Tap the map to draw, or search a town.").assertExists()
    }

    /**
     * Replacing the text, rather than typing into the field, keeps a second search from appending
     * to the first.
     */
    private fun search(text: String) {
        compose.onNodeWithText("Town or city").performTextReplacement(text)
        compose.onNodeWithText("Search").performClick()
    }

    /**
     * Clicks at screen pixel coordinates on the first root node, which lands on the map behind the
     * editor's controls.
     */
    private fun tap(x: Float, y: Float) = compose.onAllNodes(isRoot()).onFirst().performTouchInput { click(Offset(x, y)) }

    @Test
    fun searchedTownIsPreviewedAndSavedAsThePlayArea() {
        openEditor()
        search("praha")
        compose.waitForText("Praha, Czechia")
        compose.onNodeWithText("Praha, Czechia").performClick()

        // Of the town's two parts, the one with the most vertices is the play area.
        val picked = compose.runOnIdle { compose.activity.shownMap().style!!.getSourceAs<GeoJsonSource>("editor-preview")!!.geoJson }
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Custom area selected.").assertExists()
        val area = PlayAreaDraft.polygon.value!!
        // The saved polygon must be exactly what was previewed, compared as JSON text.
        assertEquals(picked, area.toString())
        assertEquals("Polygon", area.get("type").asString)
        assertEquals(1, area.getAsJsonArray("coordinates").size())
        // The picked part has a single ring of 8 positions.
        assertEquals(8, area.getAsJsonArray("coordinates")[0].asJsonArray.size())
    }

    @Test
    fun tapsDrawTheAreaRemoveClearAndSaveActOnThePointsAndMyLocationCentres() {
        openEditor()
        compose.onNodeWithText("Save").assertIsNotEnabled()
        val (x, y) = compose.activity.window.decorView.let { it.width / 2f to it.height / 2f }
        tap(x, y)
        tap(x + 200, y)
        compose.onNodeWithText("Points: 2").assertExists()
        compose.onNodeWithText("Clear").performClick()
        compose.onNodeWithText("Points: 0").assertExists()

        tap(x, y)
        tap(x + 200, y)
        tap(x + 200, y + 200)
        tap(x - 300, y + 300)
        compose.onNodeWithText("Remove").performClick()
        compose.onNodeWithText("Points: 3").assertExists()
        compose.onNodeWithText("Save").performClick()

        compose.onNodeWithText("Custom area selected.").assertExists()
        // The location permission is granted before the editor is reopened, so "My location" can
        // use the fix given next. The camera then moves to that fix at zoom 15.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        compose.onNodeWithText("Choose play area (map)").performClick()
        compose.activity.gpsFix(50.3, 14.1)
        compose.onNodeWithText("My location").performClick()
        assertEquals(CameraPosition(LatLng(50.3, 14.1), 15.0), compose.activity.shownMap().cameraPosition)
        val ring = PlayAreaDraft.polygon.value!!.getAsJsonArray("coordinates")[0].asJsonArray
        assertEquals(4, ring.size())
        assertEquals(ring[0], ring[3])
        // The first tap was at the camera's target, [lon, lat] in GeoJSON order.
        assertEquals(15.0, ring[0].asJsonArray[0].asDouble, 0.01)
        // A latitude of 49.8 shows that the editor opened on that target when it was first shown.
        assertEquals(49.8, ring[0].asJsonArray[1].asDouble, 0.01)
        // The second tap was 200 pixels to the right, so its longitude must be greater than the
        // first tap's.
        assertEquals(true, ring[1].asJsonArray[0].asDouble > 15.0)
    }

    @Test
    fun searchErrorsAreShown() {
        openEditor()
        // " p " has three characters but is still rejected, so the length check ignores the
        // surrounding spaces and stops before any request is made.
        search(" p ")
        compose.onNodeWithText("Type at least two characters").assertExists()
        search("Atlantis")
        compose.waitForText("No town boundary found")

        // Points the search service at port 1 on loopback, where the expected message shows that
        // no connection is made.
        System.setProperty("mafiatag.search", "http://127.0.0.1:1/search")
        search("Beroun")
        compose.waitForText("Can't reach the search service")
    }
}
