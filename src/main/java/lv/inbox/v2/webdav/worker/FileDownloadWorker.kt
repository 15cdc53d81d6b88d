/*
 * Runs a WebDAV download as WorkManager work. doWork reads the path from the input data and calls
 * the client inside reportingProgress, which forwards fractional progress to setProgress. It then
 * maps the outcome to a Result: success carries the path, and any exception other than
 * cancellation becomes a failure with its message, or its class name, under "error".
 */
package lv.inbox.v2.webdav.worker

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import lv.inbox.v2.webdav.network.WebDavClient

/** Downloads the WebDAV file "file_path" into local storage, publishing "progress" (0..1). */
@HiltWorker
class FileDownloadWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val client: WebDavClient,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A missing path fails at once, without touching the network.
        val path = inputData.getString(KEY_FILE_PATH) ?: return Result.failure(workDataOf(KEY_ERROR to "No file"))
        return try {
            reportingProgress { onProgress -> client.downloadFile(path, onProgress) }
            Result.success(workDataOf(KEY_FILE_PATH to path))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(workDataOf(KEY_ERROR to (e.message ?: e.javaClass.simpleName)))
        }
    }

    companion object {
        const val KEY_FILE_PATH = "file_path"
        const val KEY_PROGRESS = "progress"
        const val KEY_ERROR = "error"
    }
}

/** Runs [block], publishing the progress it reports under "progress" (whole percents, as a Double 0..1). */
internal suspend fun <T> CoroutineWorker.reportingProgress(block: suspend ((Double) -> Unit) -> T): T = coroutineScope {
    // -1 means nothing has been reported yet, so the collector skips it.
    val percent = MutableStateFlow(-1)
    // A StateFlow keeps only the latest value and drops repeats, so setProgress runs only when the
    // whole percent changes. For example, 0.423 and 0.427 both become 42, and 0.42 is published
    // once.
    val reporter = launch { percent.collect { if (it >= 0) setProgress(workDataOf(FileDownloadWorker.KEY_PROGRESS to it / 100.0)) } }
    try {
        // Fractions are truncated, not rounded: 0.999 becomes 99.
        block { percent.value = (it * 100).toInt() }
    } finally {
        // The collect never completes on its own, so coroutineScope could not return until the
        // reporter is cancelled. Cancelling in finally also covers a block that throws.
        reporter.cancel()
    }
}
