/*
 * Adapts BoundaryEditorViewModel.clearDrawing into a no-argument callback that returns Unit.
 */
package com.gallenia.tag.ui.screens

import com.gallenia.tag.viewmodel.BoundaryEditorViewModel

private class BoundaryClearDrawingAction(
    private val viewModel: BoundaryEditorViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.clearDrawing()
    }
}
