/*
 * A zero-argument action that shows the folder selection sheet by setting its flag to true.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState

internal class ShowFolderSelectionAction(private val showFolderSelectionSheet: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showFolderSelectionSheet.value = true }
}
