/*
 * Adapts MapViewModel.saveOfflineArea into a no-argument callback that returns Unit.
 */
package com.gallenia.tag.ui.screens

import com.gallenia.tag.viewmodel.MapViewModel

private class MapSaveOfflineAreaAction(
    private val viewModel: MapViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.saveOfflineArea()
    }
}
