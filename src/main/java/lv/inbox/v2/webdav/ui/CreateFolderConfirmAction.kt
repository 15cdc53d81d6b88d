/*
 * Confirm callback for creating a folder that reads the shared folder-name state when clicked, not
 * when built.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState

internal class CreateFolderConfirmAction(
    private val onConfirm: (String) -> Unit,
    private val folderName: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Whitespace-only names are dropped; other names pass through untrimmed.
        if (folderName.value.isNotBlank()) {
            onConfirm(folderName.value)
        }
    }

}
