/*
 * Adds each attachment of a saved draft to the compose attachment list as an AttachmentRefAdapter
 * carrying the draft's folder and msguid.
 */
package lv.inbox.v2.compose.data

import lv.inbox.v2.message.model.AttachmentRefAdapter
import lv.inbox.v2.message.model.Message

internal suspend fun ComposeViewModel.appendDraftAttachments(message: Message) {

    for (attachment in message.attachments) {

        val updatedList = attachmentState.composeAttachment.toMutableList()
        updatedList += AttachmentRefAdapter(
            attachment,
            message.folder,
            message.msguid,
        )
        // State is replaced once per attachment: one existing entry plus two attachments yields
        // three entries after two reassignments, and no attachments leave it untouched.
        attachmentState = attachmentState.copy(composeAttachment = updatedList)
    }
}
