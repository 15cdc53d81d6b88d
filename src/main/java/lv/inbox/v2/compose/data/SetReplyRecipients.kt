/*
 * Fills the TO chips for a single reply, then sets the reply header text from a string resource
 * and the received date.
 */
package lv.inbox.v2.compose.data

import android.content.Context
import lv.inbox.v2.message.model.Message
import lv.inbox.v2.messagelist.model.EmailAddress

internal suspend fun ComposeViewModel.setReplyRecipients(message: Message, context: Context, receivedDate: String) {

    // Reply-To takes precedence: a message with both Reply-To and From addresses gets chips only
    // for Reply-To.
    if (message.replyTo.isNotEmpty()) {
        for (emailAddress: EmailAddress in message.replyTo) {
            setChipsFromReply(emailAddress, EmailType.TO)
        }
    } else {
        // No Reply-To header: answer the sender instead
        if (message.from.isNotEmpty()) {
            for (emailAddress: EmailAddress in message.from) {
                setChipsFromReply(emailAddress, EmailType.TO)
            }
        }
    }
    // resourceName is passed to getString, so it is resolved as a string resource id.
    val replyString = context.getString(ComposeAction.REPLY.resourceName)
    setReplyTextView(replyString, receivedDate, true)
}
