/*
 * Builds one row's long-press callback over the same Compose state objects the tap handler uses,
 * so both write one selection map and one mode flag.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import lv.inbox.v2.webdav.data.WebDavItem

// Long-press enters selection mode and selects the individual (non-directory) item.
private class ItemLongPressAction(
    private val item: WebDavItem,
    private val selected: SnapshotStateMap<String, WebDavItem>,
    private val isPicking: MutableState<Boolean>,
    private val selectionMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!isPicking.value && !item.isDirectory) {
            selectionMode.value = true
            // The map is keyed by path, so a second long-press on an already selected file keeps
            // it selected instead of toggling it off.
            selected[item.path] = item
        }
    }
}
