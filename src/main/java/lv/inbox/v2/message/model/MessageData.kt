/*
 * Describes an outgoing message and turns the compose screen's attachments into forms that survive
 * serialization. The constructor fields and the two attachment lists go into the JSON, but
 * composeAttachment is transient. setAttachment therefore has to run before the message is stored,
 * and a message read back has an empty composeAttachment. The read-only getters expose the same
 * data under other names, with emailFrom null when there is no sender.
 */
package lv.inbox.v2.message.model

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A message written in the compose screen, as it waits in the outbox (stored there as JSON) until
 * the send worker hands it to the server. [composeAttachment] is what the screen holds; after
 * [setAttachment] the local files are in [attachments] and the attachments that the server
 * already holds (forward, draft) in [networkAttachments].
 */
@Serializable
data class MessageData(
    val subject: String,
    val to: List<InternetAddress>,
    val cc: List<InternetAddress>,
    val bcc: List<InternetAddress>,
    val html: String,
    val from: List<InternetAddress>,
    @Transient val composeAttachment: List<ComposeAttachment> = emptyList(),
    val folderName: String?,
    val msguid: Long,
    val fileNumber: Int,
    val personalFrom: String,
) {
    /**
     * These are body properties, not constructor parameters, so copy() and equals ignore them: a
     * copy starts with empty lists until setAttachment runs again.
     */
    var attachments: List<OutboxAttachment> = emptyList()
    var networkAttachments: List<NetworkAttachment> = emptyList()

    /** True when the message carries attachments that are already on the server. */
    val attachemntNetwork: Boolean get() = networkAttachments.isNotEmpty()
    val toInetAddress: List<InternetAddress> get() = to
    val folder: String? get() = folderName
    val emailFrom: List<InternetAddress>? get() = from.ifEmpty { null }

    /**
     * Splits [composeAttachment] into local files and server references. A local attachment that
     * is not a file: URI is copied into the app's outbox-attachments folder first.
     */
    fun setAttachment(context: Context) {
        // Both lists are filled locally and assigned only at the end, so a copy that throws leaves
        // the previous lists in place.
        val files = mutableListOf<OutboxAttachment>()
        val refs = mutableListOf<NetworkAttachment>()
        for (attachment in composeAttachment) {
            when (attachment) {
                is AttachmentRefAdapter -> refs += NetworkAttachment(
                    folder = attachment.folder,
                    msguid = attachment.msguid,
                    id = attachment.attachment.id,
                    href = attachment.attachment.href,
                    name = attachment.name,
                    mime = attachment.mime,
                    size = attachment.size,
                )
                is IsFileComposeAttachmentAdapter -> {
                    val uri = Uri.parse(attachment.uri)
                    // A file: URI already names a readable path, so that file is used in place and
                    // its stream is not read.
                    val file = if (uri.scheme == "file" && uri.path != null) {
                        File(uri.path!!)
                    } else {
                        // Other schemes, such as content:, are copied under filesDir rather than
                        // the cache, each under a random UUID, so two attachments with the same
                        // display name do not overwrite each other.
                        val dir = File(context.filesDir, "outbox-attachments").apply { mkdirs() }
                        File(dir, UUID.randomUUID().toString()).also { dest ->
                            attachment.inputStream.use { input -> dest.outputStream().use { input.copyTo(it) } }
                        }
                    }
                    // Size is read from the file on disk, not from the adapter's declared size;
                    // the display name and mime stay as picked.
                    files += OutboxAttachment(file.path, attachment.name, attachment.mime, file.length())
                }
            }
        }
        attachments = files
        networkAttachments = refs
    }
}

/** One address of a message being written; personal is the display name. */
@Serializable
data class InternetAddress(val address: String, val personal: String = "")

/** A local file attached to an outbox message. */
@Serializable
data class OutboxAttachment(val path: String, val name: String, val mime: String?, val size: Long)

/** An attachment of message [msguid] in [folder] that the server sends on with the new message. */
@Serializable
data class NetworkAttachment(
    val folder: String,
    val msguid: Int,
    val id: String,
    val href: String?,
    val name: String,
    val mime: String?,
    val size: Long,
)
