package com.synedex.stage

import kotlinx.coroutines.flow.FlowCollector

/** Collector that projects StageBank emissions into the pad summary pair. */
internal class SummaryMapCollector(
    private val collector: FlowCollector<Pair<Long, List<Triple<String, Int, Boolean>>>?>,
) : FlowCollector<StageBank?> {
    override suspend fun emit(value: StageBank?) {
        // Having no open bank maps to null, which is still emitted, so downstream sees the bank
        // close.
        val summary = value?.let { bank ->
            bank.id to bank.pads.map { Triple(it.name, it.color, it.isEmpty) }
        }
        collector.emit(summary)
    }
}
