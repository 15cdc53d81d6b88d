package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import lv.inbox.v2.webdav.data.WebDavItem

// Go up a level. When already at root, close the picker sheet entirely.
private class NavBackAction(
    private val atRoot: Boolean,
    private val onDismiss: () -> Unit,
    private val navStack: SnapshotStateList<WebDavItem>,
) : () -> Unit {
    override fun invoke() {
        // removeAt(lastIndex) throws on an empty list, so atRoot must be true whenever navStack is
        // empty.
        if (atRoot) onDismiss() else navStack.removeAt(navStack.lastIndex)
    }
}
