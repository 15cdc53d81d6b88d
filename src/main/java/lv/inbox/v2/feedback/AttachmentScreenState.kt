package lv.inbox.v2.feedback

import lv.inbox.v2.message.model.ComposeAttachment

/** The attachments picked on the compose screen. */
data class AttachmentScreenState(val composeAttachment: List<ComposeAttachment> = emptyList())
