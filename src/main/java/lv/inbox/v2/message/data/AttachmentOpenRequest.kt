package lv.inbox.v2.message.data

import java.io.File

/** A downloaded attachment that the message view opens with an app that handles [mime]. */
data class AttachmentOpenRequest(val file: File, val name: String, val mime: String?)
