package com.synedex.stage

import kotlinx.coroutines.flow.FlowCollector

/** Terminal collector that pushes each emitted bank list up to the controller. */
private class FavoritesCollector(
    private val controller: StageController,
) : FlowCollector<List<BankSummary>> {
    override suspend fun emit(value: List<BankSummary>) {
        // The next list is not delivered until refreshFavorites returns.
        controller.refreshFavorites(value)
    }
}
