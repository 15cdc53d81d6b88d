/*
 * Sets one flag on all selected envelopes, then clears the selection. The first selected envelope
 * found in the list decides the new value, so a mixed selection gets one shared value.
 */
package lv.inbox.v2.navigation

import androidx.compose.runtime.State
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.messagelist.model.Envelope
import lv.inbox.v2.messagelist.model.MessageFlag
import lv.inbox.v2.messagelist.ui.screens.EnvelopeListState

internal class FlagSelectedEnvelopesAction(
    private val envelopeViewModel: EnvelopeListViewModel,
    private val envelopeListState: State<EnvelopeListState>,
    private val selectedFolderForSync: State<String>,
) : (Int) -> Unit {
    override fun invoke(flag: Int) {
        val selectedUidList = envelopeListState.value.selectedEnvelopesUidList.toList()
        val flags = envelopeListState.value.envelopeList.find { it.msguid in selectedUidList }?.flags
        // If nothing is selected, or no selected uid matches a listed envelope, no flag change is
        // sent, but the selection is still cleared.
        if (flags != null && selectedUidList.isNotEmpty()) {
            // The flagged bit toggles importance; any other flag is applied as the seen bit
            if (flag == MessageFlag.Flagged.bit) {
                val flagValue = !Envelope.isImportant(flags)
                envelopeViewModel.onMessageFlagChange(
                    selectedUidList,
                    MessageFlag.Flagged.bit,
                    flagValue,
                    selectedFolderForSync.value,
                )
            } else {
                // Unseen maps to true, so an unread first envelope marks all selected as seen and
                // a read one marks them all unseen.
                val flagValue = Envelope.isUnseen(flags)
                envelopeViewModel.onMessageFlagChange(
                    selectedUidList,
                    MessageFlag.Seen.bit,
                    flagValue,
                    selectedFolderForSync.value,
                )
            }
        }
        envelopeViewModel.cleanSelectedMessageList()
    }
}
