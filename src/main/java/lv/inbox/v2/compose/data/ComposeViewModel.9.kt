package lv.inbox.v2.compose.data

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lv.inbox.mailapp.util.FileUtils
import lv.inbox.v2.message.model.ComposeAttachment
import lv.inbox.v2.message.model.IsFileComposeAttachmentAdapter
import lv.inbox.v2.message.model.Message
import lv.inbox.v2.messagelist.model.EmailAddress
import lv.inbox.mailapp.rest.model.EmailAddress as RestEmailAddress
import org.unbescape.html.HtmlEscape
import org.unbescape.html.HtmlEscapeLevel
import org.unbescape.html.HtmlEscapeType
import timber.log.Timber

@HiltViewModel
internal class ComposeViewModel @Inject constructor() : ViewModel() {

    @SuppressLint("StaticFieldLeak")
    private lateinit var emailsState: MutableState<EmailState>

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var _subjectText: MutableStateFlow<String>

    private var messageReference: Message? = null

    internal fun addEmailChip(email: ContactChipData, type: EmailType) {

        val selectedEmailList = when (type) {
            EmailType.TO -> {
                emailsState.value.toEmailChips
            }
            EmailType.CC -> {
                emailsState.value.ccEmailChips
            }
            EmailType.BCC -> {
                emailsState.value.bccEmailChips
            }
        }

        // Blank addresses are ignored. A duplicate, found by exact case-sensitive match within the
        // same field, also ends the call with no change.
        if (email.contact.email.isNotBlank()) {
            for (item in selectedEmailList) {
                if (item.contact.email == email.contact.email) {
                    return
                }
            }
            // A new list is assigned through copy, so emailsState gets a new value instead of
            // seeing an in-place change.
            val newContactList = mutableStateListOf<ContactChipData>()
            newContactList.addAll(selectedEmailList)
            newContactList.add(email)
            when (type) {
                EmailType.TO -> {
                    emailsState.value = emailsState.value.copy(toEmailChips = newContactList)
                }
                EmailType.CC -> {
                    emailsState.value = emailsState.value.copy(ccEmailChips = newContactList)
                }
                EmailType.BCC -> {
                    emailsState.value = emailsState.value.copy(bccEmailChips = newContactList)
                }
            }
        }
    }

    fun addVoiceAttachment(path: String, context: Context) {
        // The path is wrapped as a file URI, so it is handled as a file rather than a content URI.
        onFilePathsListChange(
            listOf(Uri.fromFile(File(path))),
            context
        )
    }

    fun onFilePathsListChange(list: List<Uri>, context: Context) {
        // This snapshot is taken at call time. The filled list replaces attachmentState only after
        // the IO work finishes.
        val newComposeAttachments =
            attachmentState.composeAttachment.toMutableList()

        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                updateAttachmentList(
                    context,
                    list,
                    newComposeAttachments
                )
            }
            attachmentState = attachmentState.copy(composeAttachment = newComposeAttachments)
        }
    }

    fun getImageUri(inContext: Context, inImage: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path = MediaStore.Images.Media.insertImage(
            inContext.contentResolver, inImage, "Title", null
        )
        return Uri.parse(path)
    }

    // Removes the given chip, or the last chip when no chip is given
    private fun removeEmailChip(email: ContactChipData?, type: EmailType) {
        val selectedEmailList = when (type) {
            EmailType.TO -> {
                emailsState.value.toEmailChips
            }
            EmailType.CC -> {
                emailsState.value.ccEmailChips
            }
            EmailType.BCC -> {
                emailsState.value.bccEmailChips
            }
        }
        val newContactList = mutableStateListOf<ContactChipData>()
        newContactList.addAll(selectedEmailList)
        // With a null chip and an empty list, remove(null) runs and leaves the list unchanged.
        if (email == null && newContactList.isNotEmpty()) {
            newContactList.removeAt(newContactList.lastIndex)
        } else {
            newContactList.remove(email)
        }

        when (type) {
            EmailType.TO -> {
                emailsState.value = emailsState.value.copy(toEmailChips = newContactList)
            }
            EmailType.CC -> {
                emailsState.value = emailsState.value.copy(ccEmailChips = newContactList)
            }
            EmailType.BCC -> {
                emailsState.value = emailsState.value.copy(bccEmailChips = newContactList)
            }
        }
    }

    private fun setChipsFromReply(address: EmailAddress, emailType: EmailType = EmailType.TO) {
        viewModelScope.launch {
            chipsFromReplyTask(address, emailType)
        }
    }

    private fun setChipsFromReply(address: RestEmailAddress, emailType: EmailType = EmailType.TO) {
        viewModelScope.launch {
            chipsFromReplyTask(address, emailType)
        }
    }

    private fun getQuotedMessage(prepString: String, isReply: Boolean, receivedDateTime: String): String {
        val sb = StringBuilder()
        sb.append("<br />")
        sb.append(prepString)
        sb.append("<br />")

        // The subject line is added only for forwards. Replies leave it out.
        if (!isReply) {
            sb.append("<b>Subject: </b>")
            sb.append(escapeEmail(_subjectText.value))
            sb.append("<br />")
        }
        sb.append("<b>Date: </b>").append(formatToReadableDate(receivedDateTime))
        sb.append("<br />")
        // This needs messageReference to be set and to have at least one sender, or it throws.
        sb.append("<b>From: </b>").append(escapeEmail(messageReference!!.from[0].address))
        sb.append("<br />")
        sb.append("<br />")
        sb.append("<blockquote>")
        // The message body is inserted as is, while the subject and sender are escaped.
        sb.append(messageReference!!.messageText)
        sb.append("</blockquote>")
        return sb.toString()
    }

    private fun escapeEmail(email: String): String {
        return HtmlEscape.escapeHtml(
            email,
            HtmlEscapeType.HTML4_NAMED_REFERENCES_DEFAULT_TO_DECIMAL,
            HtmlEscapeLevel.LEVEL_1_ONLY_MARKUP_SIGNIFICANT
        )
    }

    fun formatToReadableDate(input: String): String {
        val inputFormatterWithZ = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
        val inputFormatterWithoutZ = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        val outputFormatter = DateTimeFormatter.ofPattern("EEE, MMM dd, yyyy, HH:mm", Locale.US)

        return try {
            // The Z pattern expects a numeric offset such as +0200. The time is printed as given,
            // without conversion to local time.
            val offsetDateTime = OffsetDateTime.parse(input, inputFormatterWithZ)
            offsetDateTime.format(outputFormatter)
        } catch (e: Exception) {
            try {
                val localDateTime = LocalDateTime.parse(input, inputFormatterWithoutZ)
                localDateTime.format(outputFormatter)
            } catch (e: Exception) {
                // Input matching neither pattern is returned unchanged, so callers always get a
                // string.
                input
            }
        }
    }

    @Suppress("NestedBlockDepth")
    internal fun uriToAttachment(
        context: Context,
        uriList: List<Uri>
    ): List<ComposeAttachment>? {
        val composeAttachments: ArrayList<ComposeAttachment> = ArrayList()
        try {
            for (uri in uriList) {
                Timber.tag("AttachmentViewModel").d("ATTACH URI: ${uri}")
                try {
                    when (uri.scheme) {
                        "file" -> {
                            // Only the file's own name is used as the attachment name, and its
                            // size and type come from the file on disk.
                            val filePath = File(uri.path!!)
                            composeAttachments.add(
                                IsFileComposeAttachmentAdapter(
                                    FileInputStream(filePath),
                                    filePath.name,
                                    filePath.length(),
                                    lv.inbox.mailapp.rest.model.IsFileComposeAttachmentAdapter.getMimeTypeOfFile(filePath),
                                    Uri.fromFile(filePath).toString()
                                )
                            )
                        }
                        "content" -> {
                            // Read name and size from the content provider, then copy the bytes
                            // into the app's private outbox-attachments directory.
                            var fileName: String? = null
                            var fileSize = -1L
                            context.contentResolver.query(
                                uri,
                                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                                null,
                                null,
                                null
                            )?.use { cursor ->
                                if (cursor.moveToFirst()) {
                                    fileName = cursor.getString(0)
                                    fileSize = cursor.getInt(1).toLong()
                                }
                            }
                            // Providers that give no display name fall back to the last URI
                            // segment. If both are missing, fileName!! below throws, and the outer
                            // catch makes the whole call return null.
                            if (fileName == null) fileName = uri.lastPathSegment

                            try {
                                val descriptor = context.contentResolver.openAssetFileDescriptor(uri, "r")!!
                                // AssetFileDescriptor reports UNKNOWN_LENGTH (-1) when the
                                // provider cannot tell.
                                fileSize = descriptor.length
                                descriptor.close()
                            } catch (e: Exception) {
                                Timber.tag("AttachmentViewModel").e(e, e.message)
                            }
                            val mimeType = context.contentResolver.getType(uri)

                            // The copy goes under filesDir in the same folder that
                            // deleteStagedAttachmentFile checks. The attachment then reads from a
                            // private copy instead of the provider URI.
                            val cacheDir = File(context.filesDir, "outbox-attachments").also { it.mkdirs() }
                            // A random name keeps two picks with the same display name from
                            // overwriting each other. The display name is kept separately.
                            val destFile = File(cacheDir, UUID.randomUUID().toString())
                            context.contentResolver.openInputStream(uri)?.use { input ->
                                FileUtils.toFile(input, destFile)
                            } ?: throw IOException("openInputStream returned null for $uri")

                            val cachedUri = Uri.fromFile(destFile)
                            Timber.tag("AttachmentViewModel")
                                .d("IsFileComposeAttachmentAdapter(is, $fileName, $fileSize, $mimeType, $cachedUri)")
                            // The size is taken from the copied file, so it matches the bytes that
                            // were actually staged.
                            composeAttachments.add(
                                IsFileComposeAttachmentAdapter(
                                    FileInputStream(destFile),
                                    fileName!!,
                                    destFile.length(),
                                    mimeType!!,
                                    cachedUri.toString()
                                )
                            )
                        }
                        else -> {
                            Log.e(
                                "AttachmentViewModel",
                                "Invalid schema recieved: ${uri.scheme}"
                            )
                            // One unsupported scheme discards the whole batch, including
                            // attachments already built.
                            return null
                        }
                    }
                } catch (e: SecurityException) {
                    // A missing URI permission skips only this URI, and the loop goes on with the
                    // rest.
                    Log.e("AttachmentViewModel", "No URI permission for $uri — attachment skipped", e)
                }
            }

            return composeAttachments
        } catch (e: Exception) {
            Log.e("AttachmentViewModel", e.message, e)
            return null
        }
    }

    /**
     * If [attachment] was staged under our outbox cache directory (see [uriToAttachment]),
     * deletes that local file. User-picked URIs outside the cache are left untouched.
     */
    fun deleteStagedAttachmentFile(context: Context, attachment: ComposeAttachment) {
        val raw = attachment.uri?.toString() ?: return
        val path = when {
            raw.startsWith("file://") -> raw.removePrefix("file://")
            raw.startsWith("/") -> raw
            else -> return
        }
        val cacheDir = File(context.filesDir, "outbox-attachments")
        val file = File(path)
        // Only direct children of the staging folder are deleted. Both sides are built from
        // filesDir, so the paths compare equal only for files staged by uriToAttachment.
        if (file.parentFile != cacheDir) return
        if (file.exists()) {
            runCatching { file.delete() }
        }
    }
}
