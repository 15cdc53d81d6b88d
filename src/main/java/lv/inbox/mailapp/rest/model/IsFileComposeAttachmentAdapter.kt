package lv.inbox.mailapp.rest.model

import android.webkit.MimeTypeMap
import java.io.File

object IsFileComposeAttachmentAdapter {
    fun getMimeTypeOfFile(file: File): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            ?: "application/octet-stream"
}
