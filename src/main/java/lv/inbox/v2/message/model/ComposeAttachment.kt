/*
 * Lets the compose screen treat newly picked files and attachments taken from an existing message
 * alike, through name, size, mime and uri. Because the interface is sealed, a when over it covers
 * exactly the two adapters, as MessageData.setAttachment relies on.
 */
package lv.inbox.v2.message.model

import java.io.InputStream

/** An attachment in the compose screen: a picked file or one of the original message's. */
sealed interface ComposeAttachment {
    val name: String
    val size: Long
    val mime: String?
    val uri: String?
}

/** A picked file, read from [inputStream]; [uri] is where it is staged. */
class IsFileComposeAttachmentAdapter(
    val inputStream: InputStream,
    override val name: String,
    override val size: Long,
    override val mime: String,
    override val uri: String,
) : ComposeAttachment

/** An attachment of message [msguid] in [folder], kept on the server (forward, draft). */
class AttachmentRefAdapter(
    val attachment: Attachment,
    val folder: String,
    val msguid: Int,
) : ComposeAttachment {
    /**
     * A null or empty name falls back to file_<id>; uri is the attachment's href.
     */
    override val name: String get() = attachment.name.let { if (it.isNullOrEmpty()) "file_${attachment.id}" else it }
    override val size: Long get() = attachment.size
    override val mime: String? get() = attachment.mime
    override val uri: String? get() = attachment.href
}
