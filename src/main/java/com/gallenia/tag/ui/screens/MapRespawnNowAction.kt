/*
 * Adapts MapViewModel.respawnNow into a no-argument callback that returns Unit.
 */
package com.gallenia.tag.ui.screens

import com.gallenia.tag.viewmodel.MapViewModel

private class MapRespawnNowAction(
    private val viewModel: MapViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.respawnNow()
    }
}
