/*
 * Records the tapped attachment in shared state and then opens the attachment sheet, so that
 * actions on the sheet read this attachment.
 */
package lv.inbox.v2.message.ui

import androidx.compose.runtime.MutableState
import lv.inbox.v2.message.model.Attachment

internal class AttachmentSelectedHandler(
    private val rememberedAttachment: MutableState<Attachment?>,
    private val showAttachmentSheet: MutableState<Boolean>
) : (Attachment) -> Unit {
    override fun invoke(attachment: Attachment) {
        this.rememberedAttachment.value = attachment
        this.showAttachmentSheet.value = true
    }
}
