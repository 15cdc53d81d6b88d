/*
 * Loads a message for display and, if its envelope is unseen, asks the envelope list to set the
 * Seen flag.
 */
package lv.inbox.v2.navigation.graph

import lv.inbox.v2.message.data.MessageViewModel
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.messagelist.model.Envelope
import lv.inbox.v2.messagelist.model.EnvelopeModel
import lv.inbox.v2.messagelist.model.MessageFlag

internal fun markEnvelopeSeen(
    folder: String?,
    msguid: Long,
    messageViewModel: MessageViewModel,
    parsedEnvelope: EnvelopeModel?,
    envelopeViewModel: EnvelopeListViewModel,
) {
    folder?.let { folderName ->
        if (msguid <= 0L) return@let
        messageViewModel.getMessage(folderName, msguid)
        parsedEnvelope?.let { envelope ->
            if (Envelope.isUnseen(envelope.flags)) {
                // Uses the envelope's own uid and folder, not the msguid and folder arguments.
                envelopeViewModel.onMessageFlagChange(
                    listOf(envelope.msguid),
                    MessageFlag.Seen.bit,
                    true,
                    envelope.folder,
                )
            }
        }
    }
}
