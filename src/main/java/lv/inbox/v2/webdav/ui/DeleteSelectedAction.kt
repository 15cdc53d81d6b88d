/*
 * A zero-argument action that hands every selected item to onDelete, one at a time, and then
 * empties the selection.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState
import lv.inbox.v2.webdav.data.WebDavItem

internal class DeleteSelectedAction(
    private val selectedFiles: MutableState<Set<WebDavItem>>,
    private val onDelete: (WebDavItem) -> Unit,
) : () -> Unit {
    override fun invoke() {
        selectedFiles.value.forEach { onDelete(it) }
        // The loop has already read the old set, so each item is passed once before clearing.
        selectedFiles.value = emptySet()
    }
}
