/*
 * Uploads a file to WebDAV as WorkManager work. The input names either a content uri or a local
 * file path. A uri is first copied into a cache file named after the work id. The file then goes
 * to client.uploadFile inside reportingProgress. The output carries the destination on both
 * success and failure, so observers can tell which upload ended. The staged copy is deleted in
 * finally, whatever the outcome.
 */
package lv.inbox.v2.webdav.worker

import android.content.Context
import android.net.Uri
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.io.File
import kotlinx.coroutines.CancellationException
import lv.inbox.v2.webdav.network.WebDavClient
import lv.inbox.v2.webdav.network.WebDavException

/**
 * Uploads a local file ("file_path") or a content uri ("uri", staged in the cache first) to
 * "destination_path", publishing "progress" (0..1). A failure carries "error"; an existing target
 * with "check_exists" gives the error "FILE_ALREADY_EXISTS".
 */
@HiltWorker
class FileUploadWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val client: WebDavClient,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val destination = inputData.getString(KEY_DESTINATION_PATH)
            ?: return Result.failure(workDataOf(KEY_ERROR to "No destination"))
        // Without a given type, the upload is sent as generic binary.
        val mimeType = inputData.getString(KEY_MIME_TYPE) ?: "application/octet-stream"
        val uri = inputData.getString(KEY_URI)
        var staged: File? = null
        return try {
            // A uri takes precedence: when both uri and file_path are given, file_path is ignored.
            val file = if (uri != null) {
                // Naming the copy after the work id keeps concurrent uploads from sharing one
                // cache file.
                File(applicationContext.cacheDir, "upload-${id}").also { target ->
                    staged = target
                    // A null stream makes !! throw here, and that ends as a failure whose error is
                    // the exception's message or class name.
                    applicationContext.contentResolver.openInputStream(Uri.parse(uri))!!.use { input ->
                        target.outputStream().use { input.copyTo(it) }
                    }
                }
            } else {
                // The return inside the elvis leaves doWork with a failure. finally still runs,
                // with nothing staged.
                File(inputData.getString(KEY_FILE_PATH) ?: return Result.failure(workDataOf(KEY_ERROR to "No file")))
            }
            reportingProgress { onProgress ->
                client.uploadFile(
                    destinationPath = destination,
                    file = file,
                    mimeType = mimeType,
                    onProgress = onProgress,
                    checkExists = inputData.getBoolean(KEY_CHECK_EXISTS, false),
                )
            }
            Result.success(workDataOf(KEY_DESTINATION_PATH to destination))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An existing target gets a fixed code that callers can match. Other errors carry
            // their message, or the class name when the message is null.
            val error = if (e is WebDavException.FileAlreadyExists) "FILE_ALREADY_EXISTS" else e.message ?: e.javaClass.simpleName
            Result.failure(workDataOf(KEY_ERROR to error, KEY_DESTINATION_PATH to destination))
        } finally {
            staged?.delete()
        }
    }

    companion object {
        const val KEY_PROGRESS = "progress"
        const val KEY_FILE_PATH = "file_path"
        const val KEY_URI = "uri"
        const val KEY_DESTINATION_PATH = "destination_path"
        const val KEY_MIME_TYPE = "mime_type"
        const val KEY_CHECK_EXISTS = "check_exists"
        const val KEY_ERROR = "error"
    }
}
