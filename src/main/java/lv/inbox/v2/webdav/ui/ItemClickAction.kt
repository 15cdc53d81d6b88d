package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import lv.inbox.v2.webdav.data.WebDavItem

// Tap routing: ignored while picking; navigate into folders; otherwise toggle the
// file's selection, or enter selection mode with the file selected.
private class ItemClickAction(
    private val item: WebDavItem,
    private val navStack: SnapshotStateList<WebDavItem>,
    private val selected: SnapshotStateMap<String, WebDavItem>,
    private val isPicking: MutableState<Boolean>,
    private val selectionMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Taps are ignored while a pick runs, so the selection cannot change mid-pick.
        if (isPicking.value) return
        when {
            // Folders always navigate, even in selection mode, so only files ever enter the
            // selection.
            item.isDirectory -> navStack.add(item)
            selectionMode.value -> toggle(selected, selectionMode, item)
            else -> {
                // A tap outside selection mode starts it with this file already selected.
                selectionMode.value = true
                selected[item.path] = item
            }
        }
    }
}
