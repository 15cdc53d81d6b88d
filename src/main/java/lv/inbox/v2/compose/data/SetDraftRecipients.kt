/*
 * Restores a saved draft: it rebuilds recipient chips from the to, reply-to, cc and bcc lists,
 * then appends the draft's attachments.
 */
package lv.inbox.v2.compose.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lv.inbox.v2.message.model.Message
import lv.inbox.v2.messagelist.model.EmailAddress

internal suspend fun ComposeViewModel.setDraftRecipients(message: Message) {

    if (message.to.isNotEmpty()) {
        for (emailAddress: EmailAddress in message.to) {
            setChipsFromReply(emailAddress, EmailType.TO)
        }
    }
    // Reply-to addresses go into the TO field too, after the to list.
    if (message.replyTo.isNotEmpty()) {
        for (emailAddress: EmailAddress in message.replyTo) {
            setChipsFromReply(emailAddress, EmailType.TO)
        }
    }
    if (message.cc.isNotEmpty()) {
        for (emailAddress: EmailAddress in message.cc) {
            setChipsFromReply(emailAddress, EmailType.CC)
        }
    }
    if (message.bcc.isNotEmpty()) {
        for (emailAddress: EmailAddress in message.bcc) {
            setChipsFromReply(emailAddress, EmailType.BCC)
        }
    }
    // Attachments are restored only after every chip is set, and the attachment state is updated
    // from the IO dispatcher.
    withContext(Dispatchers.IO) {
        appendDraftAttachments(message)
    }
}
