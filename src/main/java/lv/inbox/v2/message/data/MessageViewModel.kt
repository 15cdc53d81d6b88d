/*
 * Holds the message screen's state and runs its server work. Each public method launches a
 * coroutine in viewModelScope that collects a MessageInteractor flow. The outcome becomes a
 * StateFlow value, a callback or a one-off event. Loaded messages pile up in one map keyed by
 * folder and uid, while one error string covers every load. Attachments go one of two ways: saved
 * under a free name in public Downloads and reported on downloadedFile, or kept in a per-message
 * cache folder, reused when present, and announced on attachmentOpenRequest.
 */
package lv.inbox.v2.message.data

import android.content.Context
import android.os.Environment
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lv.inbox.v2.message.MessageInteractor
import lv.inbox.v2.message.model.Attachment
import lv.inbox.v2.message.model.Message
import lv.inbox.v2.messagelist.model.EnvelopeModel

@HiltViewModel
class MessageViewModel @Inject constructor(
    private val messageInteractor: MessageInteractor,
) : ViewModel() {

    /**
     * Replaced as a whole on each update, so collectors see a new map; nothing here removes an
     * entry.
     */
    private val _messageState = MutableStateFlow<Map<MessageCacheKey, Message>>(emptyMap())
    /** Every message loaded so far, by folder and uid. */
    val messageState: StateFlow<Map<MessageCacheKey, Message>> = _messageState.asStateFlow()

    private val _messageErrorState = MutableStateFlow<String?>(null)
    /** Why the last message load failed, or null. */
    val messageErrorState: StateFlow<String?> = _messageErrorState.asStateFlow()

    private val _messageEmlState = MutableStateFlow<String?>(null)
    /**
     * Holds either the EML text or, after a failure, the error message; it is null before a fetch
     * and after clearMessageEml.
     */
    val messageEmlState: StateFlow<String?> = _messageEmlState.asStateFlow()

    private val _isLoadingEml = MutableStateFlow(false)
    /**
     * True from the start of fetchMessageEml until its flow completes or fails.
     */
    val isLoadingEml: StateFlow<Boolean> = _isLoadingEml.asStateFlow()

    private val _translationLanguage = MutableStateFlow<String?>(null)
    /** The language the reader chose in the translation sheet, until the states are cleared. */
    val translationLanguage: StateFlow<String?> = _translationLanguage.asStateFlow()

    /**
     * A MutableSharedFlow built with no arguments has no replay and no buffer, so an event emitted
     * while nothing collects is not kept; the same holds for the open requests below.
     */
    private val _downloadedFile = MutableSharedFlow<File>()
    /** Attachments saved to the public Downloads folder. */
    val downloadedFile: SharedFlow<File> = _downloadedFile.asSharedFlow()

    private val _attachmentOpenRequest = MutableSharedFlow<AttachmentOpenRequest>()
    /** Attachments downloaded to be opened by another app. */
    val attachmentOpenRequest: SharedFlow<AttachmentOpenRequest> = _attachmentOpenRequest.asSharedFlow()

    /** Loads the message into [messageState]; remoteImages asks the server to keep remote images. */
    fun getMessage(folder: String, msguid: Long, remoteImages: Boolean = false) {
        viewModelScope.launch {
            messageInteractor.getMessage(folder, msguid, remoteImages)
                .catch { e ->
                    Log.e(TAG, "getMessage failed", e)
                    // Falls back to toString() when the throwable has no message, so a failure
                    // always leaves non-null text.
                    _messageErrorState.value = e.message ?: e.toString()
                }
                .collect { message ->
                    _messageErrorState.value = null
                    // A later success clears any earlier error, even one from another message,
                    // because the error state is shared.
                    _messageState.update { it + (MessageCacheKey(folder, msguid) to message) }
                }
        }
    }

    /**
     * uid is widened to Long for the interactor; onFailure gets the throwable's message, which may
     * be null.
     */
    fun reportSpam(folder: String, uid: Int, onSuccess: () -> Unit, onFailure: (Any?) -> Unit) {
        viewModelScope.launch {
            messageInteractor.reportSpam(folder, uid.toLong())
                .catch { onFailure(it.message) }
                .collect { onSuccess() }
        }
    }

    fun notSpam(folder: String, uid: Int, onSuccess: () -> Unit, onFailure: (Any?) -> Unit) {
        viewModelScope.launch {
            messageInteractor.notSpam(folder, uid.toLong())
                .catch { onFailure(it.message) }
                .collect { onSuccess() }
        }
    }

    /** Blocks the envelope's sender; a failure is logged and onSuccess is not called. */
    fun blockSenderOrRecipient(envelope: EnvelopeModel, isSender: Boolean, onSuccess: () -> Unit) {
        viewModelScope.launch {
            messageInteractor.blockSender(envelope.folder, envelope.msguid)
                .catch { Log.e(TAG, "block failed (isSender=$isSender)", it) }
                .collect { onSuccess() }
        }
    }

    fun fetchMessageEml(uid: Int, folder: String) {
        viewModelScope.launch {
            // Set before the request and reset after the flow ends; because catch absorbs the
            // error, the reset also runs on failure.
            _isLoadingEml.value = true
            messageInteractor.messageEml(folder, uid.toLong())
                .catch { e -> _messageEmlState.value = e.message ?: e.toString() }
                .collect { _messageEmlState.value = it }
            _isLoadingEml.value = false
        }
    }

    fun clearMessageEml() {
        _messageEmlState.value = null
    }

    fun onTranslate(language: String) {
        _translationLanguage.value = language
    }

    fun clearTranslationStates() {
        _translationLanguage.value = null
    }

    /** Saves the attachment into the public Downloads folder and reports the saved file. */
    fun downloadAttachmentToPublic(
        context: Context,
        folder: String?,
        uid: Int?,
        href: String,
        name: String,
        mime: String?,
    ) {
        // Runs on the caller's thread before the coroutine starts, and the Downloads directory is
        // created if absent.
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        // freeFile creates the file, so the name is taken before the download begins and a second
        // download of the same name gets a numbered file.
        val file = freeFile(dir, name)
        viewModelScope.launch {
            messageInteractor.attachmentDownload(href, file)
                .catch { e ->
                    Log.e(TAG, "download of $name ($folder/$uid, $mime) failed", e)
                    // Removes the reserved or partly written file, so a failed download leaves no
                    // empty file in Downloads.
                    file.delete()
                }
                .collect { _downloadedFile.emit(it) }
        }
    }

    /** Downloads the attachment into the cache (once) and asks the view to open it. */
    fun downloadAndOpenAttachment(attachment: Attachment, message: Message, context: Context) {
        val href = attachment.href ?: return
        // Same fallback as AttachmentRefAdapter.name: a null or empty name becomes file_<id>.
        val name = attachment.name.let { if (it.isNullOrEmpty()) "file_${attachment.id}" else it }
        // One folder per message and attachment, with '/' in the folder name turned into '_':
        // folder INBOX/Work, uid 42 and attachment id 2 give attachments/INBOX_Work_42_2.
        val dir = File(context.cacheDir, "attachments/${message.folder.replace('/', '_')}_${message.msguid}_${attachment.id}")
            .apply { mkdirs() }
        val file = File(dir, name)
        viewModelScope.launch {
            // A file already in that folder is opened as it is, without another request.
            if (file.exists()) {
                _attachmentOpenRequest.emit(AttachmentOpenRequest(file, name, attachment.mime))
                return@launch
            }
            messageInteractor.attachmentDownload(href, file)
                .catch { e ->
                    Log.e(TAG, "download of $name failed", e)
                    // Deleting the partial file keeps the exists() check from treating a failed
                    // download as cached next time.
                    file.delete()
                }
                .collect { _attachmentOpenRequest.emit(AttachmentOpenRequest(it, name, attachment.mime)) }
        }
    }

    /** [name] in [dir], or "base (n).ext" with the first n that is free; the file is created to reserve it. */
    private fun freeFile(dir: File, name: String): File {
        var file = File(dir, name)
        var n = 1
        // createNewFile returns false when the name exists, so the loop tries numbered names. For
        // report.pdf, when report.pdf and report (1).pdf exist, it returns report (2).pdf.
        while (!file.createNewFile()) {
            // substringBeforeLast keeps the whole name when there is no dot, so notes becomes
            // notes (1). Only the last extension is split off, so archive.tar.gz becomes
            // archive.tar (1).gz.
            file = File(dir, "${name.substringBeforeLast('.')} ($n)" +
                (if (name.contains('.')) ".${name.substringAfterLast('.')}" else ""))
            n++
        }
        return file
    }

    private companion object {
        const val TAG = "MessageViewModel"
    }
}
