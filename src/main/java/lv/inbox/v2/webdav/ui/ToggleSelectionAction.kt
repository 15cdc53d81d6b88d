/*
 * Toggles one item in a shared selection set. It assigns a new set each time, so Compose sees the
 * change, and the item's equality decides membership.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState
import lv.inbox.v2.webdav.data.WebDavItem

internal class ToggleSelectionAction(private val item: WebDavItem, private val selectedItems: MutableState<Set<WebDavItem>>) : Function0<Unit> {
    override fun invoke() {
        selectedItems.value = if (selectedItems.value.contains(item)) {
            selectedItems.value - item
        } else {
            selectedItems.value + item
        }
    }

}
