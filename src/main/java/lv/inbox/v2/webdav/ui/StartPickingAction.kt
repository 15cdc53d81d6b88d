/*
 * Builds a click handler that flags picking, passes a copy of the current selection to a
 * suspending callback, then dismisses.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lv.inbox.v2.webdav.data.WebDavItem

private fun startPickingAction(
    selected: SnapshotStateMap<String, WebDavItem>,
    scope: CoroutineScope,
    isPicking: MutableState<Boolean>,
    onPickFiles: suspend (List<WebDavItem>) -> Unit,
    onDismiss: () -> Unit,
): () -> Unit = {
    isPicking.value = true
    val items = selected.values.toList()
    scope.launch {
        // onDismiss sits in finally, so it runs even when onPickFiles throws or the coroutine is
        // cancelled.
        try {
            onPickFiles(items)
        } finally {
            onDismiss()
        }
    }
}
