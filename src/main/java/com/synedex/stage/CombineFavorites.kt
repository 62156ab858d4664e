package com.synedex.stage

/** Combine step that passes the bank list through unchanged; the open bank's summary only triggers a re-emit. */
private suspend fun StageController.combineFavorites(
    banks: List<BankSummary>,
    map: Pair<Long, List<Triple<String, Int, Boolean>>>?,
): List<BankSummary> = banks
