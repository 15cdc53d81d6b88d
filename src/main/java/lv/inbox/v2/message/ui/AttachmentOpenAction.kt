/*
 * Serves as the attachment sheet's confirm callback. When invoked, it reads whichever attachment
 * is remembered at that moment, asks MessageViewModel to fetch and open it for this message, and
 * closes the sheet.
 */
package lv.inbox.v2.message.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import lv.inbox.v2.message.data.MessageViewModel
import lv.inbox.v2.message.model.Attachment
import lv.inbox.v2.message.model.Message

internal class AttachmentOpenAction(
    private val rememberedAttachment: MutableState<Attachment?>,
    private val messageViewModel: MessageViewModel,
    private val message: Message,
    private val context: Context,
    private val showAttachmentSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // If no attachment is remembered, nothing is downloaded.
        val attachment = this.rememberedAttachment.value
        if (attachment != null) {
            // Returns at once; the download and the open request follow later in the view model's
            // scope.
            this.messageViewModel.downloadAndOpenAttachment(attachment, this.message, this.context)
        }
        // The sheet is hidden in every case, so confirming never leaves it open.
        this.showAttachmentSheet.value = false
    }
}
