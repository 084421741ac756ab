/*
 * Adapts BoundaryEditorViewModel.onSearchQueryChange into a one-argument callback that passes each
 * new query string through unchanged.
 */
package com.gallenia.tag.ui.screens

import com.gallenia.tag.viewmodel.BoundaryEditorViewModel

private class BoundarySearchQueryChange(
    private val viewModel: BoundaryEditorViewModel
) : Function1<String, Unit> {
    override fun invoke(query: String) {
        viewModel.onSearchQueryChange(query)
    }
}
