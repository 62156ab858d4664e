package com.synedex.stage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reduces the open bank to the summary the pad buttons render: its id plus
 * each pad's name, color and emptiness.
 */
private class SummaryMapFlow(
    private val upstream: Flow<StageBank?>,
) : Flow<Pair<Long, List<Triple<String, Int, Boolean>>>?> {
    override suspend fun collect(
        collector: FlowCollector<Pair<Long, List<Triple<String, Int, Boolean>>>?>,
    ) {
        // Every collect starts a new upstream collection that wraps this downstream collector.
        upstream.collect(SummaryMapCollector(collector))
    }
}
