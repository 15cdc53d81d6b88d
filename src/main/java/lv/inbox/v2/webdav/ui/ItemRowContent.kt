/*
 * Renders row i of the lazy list as a CloudPickItemRow from shared state: the path-keyed selection
 * map, the picking flag, the selection-mode flag and the navigation stack. Each composition builds
 * fresh click and long-press callbacks that hold those same state objects, so a tap or long-press
 * updates the state that this row then reads and redraws from.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import lv.inbox.v2.webdav.data.WebDavItem

private class ItemRowContent(
    private val items: List<WebDavItem>,
    private val selected: SnapshotStateMap<String, WebDavItem>,
    private val isPicking: MutableState<Boolean>,
    private val selectionMode: MutableState<Boolean>,
    private val navStack: SnapshotStateList<WebDavItem>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(i: Int) {
        val item = items[i]
        // The arrow is hidden while picking, the same time both callbacks ignore input.
        CloudPickItemRow(
            item = item,
            showArrow = !isPicking.value,
            selectionMode = selectionMode.value,
            selected = selected.containsKey(item.path),
            onClick = ItemClickAction(item, navStack, selected, isPicking, selectionMode),
            onLongPress = ItemLongPressAction(item, selected, isPicking, selectionMode),
        )
    }
}
