/*
 * Adapts MapViewModel.syncNow into a no-argument callback that returns Unit.
 */
package com.gallenia.tag.ui.screens

import com.gallenia.tag.viewmodel.MapViewModel

private class MapSyncNowAction(
    private val viewModel: MapViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.syncNow()
    }
}
