/*
 * Adapts BoundaryEditorViewModel.undo into a no-argument callback that can be passed as a function
 * value.
 */
package com.gallenia.tag.ui.screens

import com.gallenia.tag.viewmodel.BoundaryEditorViewModel

private class BoundaryUndoAction(
    private val viewModel: BoundaryEditorViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.undo()
    }
}
