package lv.inbox.v2.message.model

import lv.inbox.v2.messagelist.model.EmailAddress

/**
 * One message as the server returns it (read with Gson, also the form of the message cache
 * files). Every field has a default, so Gson builds it through the no-argument constructor and a
 * field the server leaves out keeps its default.
 */
data class Message(
    val msguid: Int = 0,
    val folder: String = "",
    val subject: String? = null,
    val date: String? = null,
    val from: List<EmailAddress> = emptyList(),
    val to: List<EmailAddress> = emptyList(),
    val cc: List<EmailAddress> = emptyList(),
    val bcc: List<EmailAddress> = emptyList(),
    val replyTo: List<EmailAddress> = emptyList(),
    val messageText: String? = null,
    val attachments: List<Attachment> = emptyList(),
)

/** An attachment of a [Message]; href is the address its bytes are fetched from. */
data class Attachment(
    val id: String = "",
    val name: String? = null,
    val href: String? = null,
    val mime: String? = null,
    val size: Long = 0,
)
