/*
 * Wraps a chip-list flow so that every list reaches collectors sorted by ContactChipOrder, then by
 * email.
 */
package lv.inbox.v2.compose.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SortedContactsFlow(
    private val upstream: Flow<List<ContactChipData>>,
    private val model: ComposeViewModel
) : Flow<List<ContactChipData>> {
    override suspend fun collect(collector: FlowCollector<List<ContactChipData>>) {
        // Sorting runs per collection, inside the collector's coroutine.
        upstream.collect(SortedContactsCollector(collector, model))
    }
}
