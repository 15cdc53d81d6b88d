package lv.inbox.v2.compose.data

import kotlinx.coroutines.flow.FlowCollector

class SortedContactsCollector(
    private val downstream: FlowCollector<List<ContactChipData>>,
    private val model: ComposeViewModel
) : FlowCollector<List<ContactChipData>> {
    // Sorts every emitted chip list before passing it on.
    override suspend fun emit(value: List<ContactChipData>) {
        // Chips that ContactChipOrder ranks equal are ordered by email, so ties come out in a
        // fixed order.
        downstream.emit(value.sortedWith(ContactChipOrder(model).thenBy { it.contact.email }))
    }
}
