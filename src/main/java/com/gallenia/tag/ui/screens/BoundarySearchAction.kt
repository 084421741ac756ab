/*
 * Adapts BoundaryEditorViewModel.onSearch into a no-argument callback that returns Unit.
 */
package com.gallenia.tag.ui.screens

import com.gallenia.tag.viewmodel.BoundaryEditorViewModel

private class BoundarySearchAction(
    private val viewModel: BoundaryEditorViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.onSearch()
    }
}
