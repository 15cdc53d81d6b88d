/*
 * Turns each WorkInfo update from a download worker into view-model changes for one item's path.
 * Running and other non-terminal states record progress for that path. Succeeded, failed and
 * cancelled states clear the progress entry and the stored work id. Success also marks the path as
 * local, and failure reports an error. onFinished is called with true only on success, and with
 * false on failure or cancellation.
 */
package lv.inbox.v2.webdav.viewmodel

import androidx.work.WorkInfo
import kotlinx.coroutines.flow.FlowCollector
import lv.inbox.mailapp.R
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.worker.FileDownloadWorker

internal class DownloadStateCollector(
    private val model: WebDavViewModel,
    private val item: WebDavItem,
    private val onFinished: (Boolean) -> Unit
) : FlowCollector<WorkInfo?> {
    override suspend fun emit(workInfo: WorkInfo?) {
        when (workInfo?.state) {
            WorkInfo.State.RUNNING -> {
                // The worker may not have published progress yet, in which case this falls back to
                // 0.0.
                val progress = workInfo.progress.getDouble(FileDownloadWorker.KEY_PROGRESS, 0.0)
                model.addDownload(item.path, progress)
            }
            WorkInfo.State.SUCCEEDED -> {
                model.removeDownload(item.path)
                model.downloadWorkIds.remove(item.path)
                // A copied state replaces the old one. Mapping the path to true overwrites any
                // earlier entry for that path.
                model._state.value =
                    model._state.value.copy(
                        localFiles = model._state.value.localFiles + (item.path to true)
                    )
                onFinished(true)
            }
            WorkInfo.State.FAILED -> {
                model.removeDownload(item.path)
                model.downloadWorkIds.remove(item.path)
                // The worker's own error text is preferred; the localized generic message is used
                // only when the output data has none.
                val error =
                    workInfo.outputData.getString(FileDownloadWorker.KEY_ERROR)
                        ?: model.context.getString(R.string.webdav_download_failed)
                model.emitError(Exception(error))
                onFinished(false)
            }
            WorkInfo.State.CANCELLED -> {
                model.removeDownload(item.path)
                model.downloadWorkIds.remove(item.path)
                onFinished(false)
            }
            else -> {
                // Enqueued, blocked and null updates show the item as downloading at zero
                // progress.
                model.addDownload(item.path, 0.0)
            }
        }
    }
}
