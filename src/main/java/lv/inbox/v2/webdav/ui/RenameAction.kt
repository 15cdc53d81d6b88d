/*
 * Opens the rename sheet that matches an item, first storing the item in that sheet's own
 * selection state.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState
import lv.inbox.v2.webdav.data.WebDavItem

internal class RenameAction(
    private val item: WebDavItem,
    private val selectedFolder: MutableState<WebDavItem?>,
    private val showRenameFolderSheet: MutableState<Boolean>,
    private val selectedFile: MutableState<WebDavItem?>,
    private val showRenameFileSheet: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // Only the chosen branch's pair of states is written, so the other sheet's state stays as
        // it was.
        if (item.isDirectory) {
            selectedFolder.value = item
            showRenameFolderSheet.value = true
        } else {
            selectedFile.value = item
            showRenameFileSheet.value = true
        }
    }
}
