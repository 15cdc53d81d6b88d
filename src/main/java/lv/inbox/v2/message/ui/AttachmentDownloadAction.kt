/*
 * Runs the download step of the attachment sheet: it reads the attachment stored in shared state,
 * asks the view model to save it to public storage under the message's folder and msguid, and then
 * hides the sheet. The folder and msguid are passed as null when no message is set.
 */
package lv.inbox.v2.message.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import lv.inbox.v2.message.data.MessageViewModel
import lv.inbox.v2.message.model.Attachment
import lv.inbox.v2.message.model.Message

internal class AttachmentDownloadAction(
    private val rememberedAttachment: MutableState<Attachment?>,
    private val messageViewModel: MessageViewModel,
    private val context: Context,
    private val message: Message?,
    private val showAttachmentSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val attachment = this.rememberedAttachment.value
        if (attachment != null) {
            // Attachments without a usable name are saved under a name built from their id
            val name = attachment.name.let { name -> (if (name.isNullOrEmpty()) "file_${attachment.id}" else name) }
            val href = attachment.href
            // If there is no href, nothing is downloaded, but the sheet is still closed below.
            if (href != null) {
                this.messageViewModel.downloadAttachmentToPublic(
                    this.context,
                    this.message?.folder,
                    this.message?.msguid,
                    href,
                    name,
                    attachment.mime
                )
            }
        }
        // This is reached on every path, including a null attachment or href, so the action always
        // closes the sheet.
        this.showAttachmentSheet.value = false
    }
}
