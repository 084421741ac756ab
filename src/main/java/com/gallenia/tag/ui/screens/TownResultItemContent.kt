/*
 * Renders one town search result as a full-width text button, and tapping it hands that result to
 * the boundary editor's onPickResult.
 */
package com.gallenia.tag.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.gallenia.tag.data.remote.GeocodingApi
import com.gallenia.tag.viewmodel.BoundaryEditorViewModel

private class TownResultItemContent(
    private val items: List<GeocodingApi.TownResult>,
    private val viewModel: BoundaryEditorViewModel
) {
    @Composable
    fun LazyItemScope.TownResultItem(index: Int) {
        // The result is read during composition and captured by the click lambda, so a tap sends
        // the item that was shown; index must lie within items.
        val result = items[index]
        TextButton(
            onClick = { viewModel.onPickResult(result) },
            modifier = Modifier.fillMaxWidth()
        ) {
            // Long display names are cut off after two lines.
            Text(result.displayName, maxLines = 2)
        }
    }
}
