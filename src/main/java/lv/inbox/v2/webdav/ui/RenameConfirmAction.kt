/*
 * Confirm callback for renaming that sends the trimmed name, so "  a.txt " is sent as "a.txt".
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState

internal class RenameConfirmAction(
    private val isValid: Boolean,
    private val onConfirm: (String) -> Unit,
    private val newName: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // isValid is fixed when the action is built, while the name is read when clicked.
        if (isValid) {
            onConfirm(newName.value.trim())
        }
    }

}
