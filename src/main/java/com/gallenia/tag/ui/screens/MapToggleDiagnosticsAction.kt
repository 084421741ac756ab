/*
 * Adapts MapViewModel.toggleDiagnostics into a no-argument callback that returns Unit on each
 * call.
 */
package com.gallenia.tag.ui.screens

import com.gallenia.tag.viewmodel.MapViewModel

private class MapToggleDiagnosticsAction(
    private val viewModel: MapViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleDiagnostics()
    }
}
