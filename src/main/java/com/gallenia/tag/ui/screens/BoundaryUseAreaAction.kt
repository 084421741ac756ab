/*
 * Adapts BoundaryEditorViewModel.onUseArea into a no-argument callback that can be passed as a
 * function value.
 */
package com.gallenia.tag.ui.screens

import com.gallenia.tag.viewmodel.BoundaryEditorViewModel

private class BoundaryUseAreaAction(
    private val viewModel: BoundaryEditorViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.onUseArea()
    }
}
