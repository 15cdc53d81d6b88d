/*
 * Clears both flags together, so a later opening of the sync sheet starts with the dialog closed.
 */
package lv.inbox.v2.settings.ui

import androidx.compose.runtime.MutableState

/** Closes the sync sheet and the dialog it was opened with. */
class OtherSectionSyncDismissAction(
    private val showSyncBottomSheet: MutableState<Boolean>,
    private val resetDialogShow: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSyncBottomSheet.value = false
        resetDialogShow.value = false
    }
}
