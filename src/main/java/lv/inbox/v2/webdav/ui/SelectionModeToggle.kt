package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import lv.inbox.v2.webdav.data.WebDavItem

// Toggle selection mode from the top-bar button, clearing the selection on exit.
private class SelectionModeToggle(
    private val selectionMode: MutableState<Boolean>,
    private val selected: SnapshotStateMap<String, WebDavItem>,
) : () -> Unit {
    override fun invoke() {
        // Entering only flips the flag; leaving goes through exitSelection rather than just
        // setting the flag false.
        if (selectionMode.value) exitSelection(selected, selectionMode) else selectionMode.value = true
    }
}
