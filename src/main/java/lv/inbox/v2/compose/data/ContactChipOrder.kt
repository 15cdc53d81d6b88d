/*
 * The comparison runs inside with(model) because sortKey is an extension declared in
 * ComposeViewModel. The keys are then compared with their natural compareTo.
 */
package lv.inbox.v2.compose.data

/** Orders chips by the view model's sort key (name, else address). */
class ContactChipOrder(private val model: ComposeViewModel) : Comparator<ContactChipData> {
    override fun compare(a: ContactChipData, b: ContactChipData): Int =
        with(model) { a.sortKey().compareTo(b.sortKey()) }
}
