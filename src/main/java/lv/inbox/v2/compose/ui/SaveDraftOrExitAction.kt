/*
 * Builds the handler for the save-draft choice when leaving compose, with an attachment size check
 * deciding whether the save happens.
 */
package lv.inbox.v2.compose.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import lv.inbox.v2.compose.data.ComposeViewModel

object SaveDraftOrExitAction {
    operator fun invoke(
        composeViewModel: ComposeViewModel,
        context: Context,
        onSaveDraft: () -> Unit,
        exceedSizeShow: MutableState<Boolean>,
        onBackPressDialogShow: MutableState<Boolean>
    ): () -> Unit =
        {
            if (!composeViewModel.isValidAttachmentSize()) {
                // If the attachments are too large, only the size warning is shown, the back-press
                // dialog stays open and nothing is saved.
                exceedSizeShow.value = true
            } else {
                onBackPressDialogShow.value = false
                composeViewModel.onSaveDraftAndExit(context)
                onSaveDraft()
            }
        }
}
