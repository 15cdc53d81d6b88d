/*
 * Toggles a user label on the selected envelopes, then clears the selection. A label maps to a
 * flag index by its id, and a label with no entry changes nothing.
 */
package lv.inbox.v2.navigation

import androidx.compose.runtime.State
import lv.inbox.v2.labels.data.UserLabel
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.messagelist.model.Envelope
import lv.inbox.v2.messagelist.ui.screens.EnvelopeListState

internal class ToggleLabelOnSelectedAction(
    private val envelopeViewModel: EnvelopeListViewModel,
    private val envelopeListState: State<EnvelopeListState>,
    private val selectedFolderForSync: State<String>,
) : (UserLabel) -> Unit {
    override fun invoke(label: UserLabel) {
        // The key is "LABEL" followed by the id, so id 7 looks up "LABEL7".
        val index = Envelope.flagmaps["LABEL${label.id}"]
        if (index != null) {
            val selectedUidList = envelopeListState.value.selectedEnvelopesUidList
            for (uid in selectedUidList) {
                // Each selected uid's current flags set the new value, which is then sent for the
                // whole selected list.
                val flags = envelopeListState.value.envelopeList.find { envelope -> envelope.msguid == uid }!!.flags
                val newValue = !Envelope.isFlagContains(flags, index)
                envelopeViewModel.onMessageFlagChange(
                    envelopeListState.value.selectedEnvelopesUidList,
                    index,
                    newValue,
                    selectedFolderForSync.value,
                )
            }
        }
        envelopeViewModel.cleanSelectedMessageList()
    }
}
