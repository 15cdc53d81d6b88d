/*
 * Appends each attachment of a forwarded message to the compose attachments, keeping the folder
 * and msguid it came from.
 */
package lv.inbox.v2.compose.data

import lv.inbox.v2.message.model.AttachmentRefAdapter
import lv.inbox.v2.message.model.Message

internal suspend fun ComposeViewModel.appendForwardAttachments(message: Message) {

    for (attachment in message.attachments) {

        // Copies the current list each pass, so earlier appends in this loop stay in the new list.
        val updatedList = attachmentState.composeAttachment.toMutableList()
        updatedList += AttachmentRefAdapter(
            attachment,
            message.folder,
            message.msguid,
        )
        attachmentState = attachmentState.copy(composeAttachment = updatedList)
    }
}
