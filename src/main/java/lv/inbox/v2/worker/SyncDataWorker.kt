/*
 * Sends the outbox. doWork sets rows left in processing back to queued and takes one snapshot of
 * the queued rows. For each row it marks it processing, builds a multipart body, and sends it or
 * saves it through the repository, then deletes the row or records an error on it. After the loop,
 * each touched account's outbox badge is refreshed. The result is a failure if any row failed,
 * even when others were sent.
 */
package lv.inbox.v2.worker

import android.content.Context
import android.util.Log
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import lv.inbox.v2.compose.data.ComposeAction
import lv.inbox.v2.message.datasource.local.MessageRepository
import lv.inbox.v2.message.model.MessageData
import lv.inbox.v2.outbox.model.OutboxModel

/**
 * Sends the outbox (input MESSAGE_ACTION = true): each queued row goes to the server as a multipart
 * form ("message" = the MessageData JSON, "flag" = the flag for the original, one "attachment"
 * part per local file); a draft row is saved as a draft instead. A sent row leaves the outbox; a
 * failed one stays queued with its error.
 */
@HiltWorker
class SyncDataWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val messageRepository: MessageRepository,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Runs without the flag succeed at once and do nothing.
        if (!inputData.getBoolean(MESSAGE_ACTION, false)) return Result.success()
        // Rows still marked processing are made queued again, so this run's queued snapshot
        // includes them.
        messageRepository.resetStuckProcessingToQueued()
        var failed = false
        val accounts = mutableSetOf<String>()
        // first() takes the current list once; rows queued while the loop runs wait for a later
        // run.
        for (item in messageRepository.getQueuedOutboxItemsFlow().first()) {
            // A set, so each account's badge is refreshed once however many rows it had.
            accounts += item.account
            // The row is marked processing before the send; a run that stops mid-send leaves it
            // for the reset at the start of the next run.
            messageRepository.updateOutboxStatus(item.id, OutboxModel.STATUS_PROCESSING)
            try {
                val body = toMultipart(item)
                // Rows whose uid equals the draft action value go to saveDraft; all others go to
                // sendMessage.
                if (item.uid == ComposeAction.DRAFT.action) {
                    // first() waits for the flow's first emission, so an error it throws reaches
                    // the catch and the row is not deleted.
                    messageRepository.saveDraft(body).first()
                } else {
                    messageRepository.sendMessage(body).first()
                }
                messageRepository.deleteOutboxItem(item.id)
            } catch (e: Exception) {
                Log.e(TAG, "Outbox item ${item.id} not sent", e)
                failed = true
                // The row stays in the outbox with error code ERROR_SEND and the message, falling
                // back to toString() when the message is null.
                messageRepository.addOutboxError(item.id, ERROR_SEND, e.message ?: e.toString())
            }
        }
        accounts.forEach { messageRepository.refreshOutboxBadge(it) }
        return if (failed) Result.failure() else Result.success()
    }

    private fun toMultipart(item: OutboxModel): MultiPartFormDataContent {
        // item.json is parsed only for its attachment list, ignoring unknown keys. The untouched
        // original string is what goes into the "message" part.
        val data = Json { ignoreUnknownKeys = true }.decodeFromString(MessageData.serializer(), item.json)
        return MultiPartFormDataContent(formData {
            append("message", item.json)
            append("flag", item.action)
            for (attachment in data.attachments) {
                val file = File(attachment.path)
                // Each file is read wholly into memory. A missing file throws, which fails this
                // row only.
                append("attachment", file.readBytes(), Headers.build {
                    // Attachments without a mime type are sent as generic binary.
                    append(HttpHeaders.ContentType, attachment.mime ?: "application/octet-stream")
                    // Double quotes are removed so a name can't end the quoted filename early; for
                    // example, a "b".pdf becomes a b.pdf.
                    append(HttpHeaders.ContentDisposition, "filename=\"${attachment.name.replace("\"", "")}\"")
                })
            }
        })
    }

    companion object {
        const val MESSAGE_ACTION = "MESSAGE_ACTION"
        private const val ERROR_SEND = 1
        private const val TAG = "SyncDataWorker"
    }
}
