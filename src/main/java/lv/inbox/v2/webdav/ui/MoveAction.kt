/*
 * Starts a move of one item by making it the whole selection and then setting the flag that shows
 * the folder-selection sheet.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState
import lv.inbox.v2.webdav.data.WebDavItem

internal class MoveAction(
    private val item: WebDavItem,
    private val selectedFiles: MutableState<Set<WebDavItem>>,
    private val showFolderSelectionSheet: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        selectedFiles.value = setOf<WebDavItem>(item)
        showFolderSelectionSheet.value = true
    }
}
