/*
 * Lists the visible WebDAV items in a scrolling column that takes the remaining height. Taps
 * become navigation-stack changes or updates to the path-keyed selection map, and long presses on
 * files feed the selection.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import lv.inbox.v2.webdav.data.WebDavItem

@Composable
private fun ColumnScope.VisibleItemsContent(
    visibleItems: List<WebDavItem>,
    selected: SnapshotStateMap<String, WebDavItem>,
    isPicking: MutableState<Boolean>,
    selectionMode: MutableState<Boolean>,
    navStack: SnapshotStateList<WebDavItem>,
) {
    LazyColumn(
        Modifier.weight(1f),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 4.dp),
    ) {
        // Items are keyed by path, so paths must be unique in visibleItems or the list rejects the
        // duplicate keys.
        items(
            items = visibleItems,
            key = { it.path },
        ) { item ->
            WebDavItemRow(
                item = item,
                isSelected = selected.containsKey(item.path),
                selectMode = selectionMode.value,
                onClick = {
                    when {
                        // Branch order matters: back and folder taps navigate even in selection
                        // mode or while picking, and popping an empty stack does nothing.
                        item.isPrevious -> navStack.removeLastOrNull()
                        item.isFolder -> navStack.add(item)
                        selectionMode.value -> toggleSelection(selected, item)
                        // Outside selection mode and picking, a tap adds the file without clearing
                        // earlier selections; a repeated path just overwrites its entry.
                        isPicking.value -> { /* ignore taps while picking */ }
                        else -> selected[item.path] = item
                    }
                },
                onLongClick = {
                    if (!isPicking.value && !item.isFolder && !item.isPrevious) {
                        toggleSelection(selected, item)
                    }
                },
            )
        }
    }
}
