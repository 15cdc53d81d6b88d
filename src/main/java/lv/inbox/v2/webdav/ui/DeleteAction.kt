/*
 * Wraps a delete callback as a no-argument action that passes its fixed item to onDelete and then
 * empties the shared selection.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState
import lv.inbox.v2.webdav.data.WebDavItem

internal class DeleteAction(
    private val onDelete: (WebDavItem) -> Unit,
    private val item: WebDavItem,
    private val selectedFiles: MutableState<Set<WebDavItem>>
) : Function0<Unit> {
    override fun invoke() {
        onDelete(item)
        selectedFiles.value = setOf<WebDavItem>()
    }
}
