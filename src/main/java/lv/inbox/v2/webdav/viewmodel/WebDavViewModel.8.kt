package lv.inbox.v2.webdav.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.await
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.text.DecimalFormat
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import lv.inbox.mailapp.R
import lv.inbox.v2.webdav.data.FileUploadState
import lv.inbox.v2.webdav.data.UploadStatus

@HiltViewModel
class WebDavViewModel @Inject constructor(
    private val webDavRepository: WebDavRepository,
    private val accountRepository: AccountRepository,
    private val uploadManager: UploadManager,
    private val sessionManager: SessionManager,
    private val authSettingsManager: AuthSettingsManager,
    private val logRepository: LogRepository,
    private val workManager: WorkManager,
    private val pendingIntentDataStore: PendingIntentDataStore,
    @param:ApplicationContext private val context: Context
) : ViewModel() {

    data class BrowserState(
        val accounts: List<WebDavAccount> = emptyList(),
        val selectedAccount: WebDavAccount? = null,
        val currentPath: String = "/",
        val files: List<WebDavFile> = emptyList(),
        val isLoading: Boolean = false,
        val error: String? = null,
        val uploadStates: List<FileUploadState> = emptyList(),
        val pathStack: List<String> = listOf("/")
    )

    sealed interface ComposeRequest {
        data class Attachment(val fileUri: String) : ComposeRequest
        data class Link(
            val url: String,
            val name: String,
            val sizeExceeded: Boolean = false
        ) : ComposeRequest
    }

    private val _pendingComposeRequest = MutableStateFlow<ComposeRequest?>(null)

    private val _state = MutableStateFlow(BrowserState())
    val state: StateFlow<BrowserState> = _state.asStateFlow()
    private val _currentAccountIdForQuota = MutableStateFlow<String?>(null)

    /**
     * Keyed by destination path.
     */
    private val uploadWorkIds = mutableMapOf<String, UUID>()

    init {
        restoreActiveUploads()
    }

    fun restoreActiveUploads() {
        viewModelScope.launch {
            try {
                val workInfos = workManager.getWorkInfosByTag("upload").await()
                // FAILED work is restored too, so an upload that failed while the screen was gone
                // still shows its error row.
                val activeWork = workInfos.filter {
                    it.state == WorkInfo.State.RUNNING ||
                    it.state == WorkInfo.State.ENQUEUED ||
                    it.state == WorkInfo.State.FAILED
                }

                for (workInfo in activeWork) {
                    // Falls back to the "upload_" tag when the work has no output yet
                    val destinationPath = workInfo.outputData.getString("destination_path")
                        ?: workInfo.tags.find { it.startsWith("upload_") }?.removePrefix("upload_")
                        ?: continue

                    // Matching on work id or destination path lets this run again without adding a
                    // second row for the same upload.
                    val existingState = _state.value.uploadStates.find {
                        it.workId == workInfo.id || it.destinationPath == destinationPath
                    }
                    if (existingState != null) continue

                    val fileName = destinationPath.substringAfterLast('/')
                    // The work does not carry the earlier upload id, so each restored row gets a
                    // new one.
                    val uploadId = UUID.randomUUID().toString()
                    // Stays null when the work has no "account_" tag.
                    val accountId = workInfo.tags.find { it.startsWith("account_") }
                        ?.removePrefix("account_")
                    // Progress is 0.0 until the worker reports any.
                    val progress = workInfo.progress.getDouble(KEY_PROGRESS, 0.0)

                    val status = when (workInfo.state) {
                        WorkInfo.State.RUNNING -> UploadStatus.UPLOADING
                        WorkInfo.State.FAILED -> UploadStatus.FAILED
                        else -> UploadStatus.PENDING
                    }

                    val error = if (workInfo.state == WorkInfo.State.FAILED)
                        workInfo.outputData.getString("error")
                            ?: context.getString(R.string.webdav_upload_failed)
                    else null

                    addUploadState(
                        FileUploadState(
                            uploadId = uploadId,
                            fileName = fileName,
                            sourceUri = "",
                            destinationPath = destinationPath,
                            progress = progress,
                            status = status,
                            error = error,
                            workId = workInfo.id,
                            accountId = accountId
                        )
                    )

                    uploadWorkIds[destinationPath] = workInfo.id

                    // Failed work is terminal and gets no further updates, so only running or
                    // enqueued work is observed.
                    if (workInfo.state != WorkInfo.State.FAILED) {
                        observeUploadWork(uploadId, workInfo.id)
                    }
                }

            } catch (e: Exception) {
                // Any exception ends the loop, so works after the failing one are not restored.
                Log.e("WebDavViewModel", "Error restoring active uploads: ${e.message}", e)
            }
        }
    }

    private fun observeUploadWork(uploadId: String, workId: UUID) {
        viewModelScope.launch {
            // The collect keeps running after a terminal state and stops only when viewModelScope
            // is cancelled.
            workManager.getWorkInfoByIdFlow(workId)
                .collect { workInfo ->
                    when (workInfo?.state) {
                        WorkInfo.State.RUNNING -> {
                            val progress = workInfo.progress.getDouble(KEY_PROGRESS, 0.0)
                            updateUploadProgress(uploadId, progress)
                        }
                        WorkInfo.State.SUCCEEDED -> {
                            updateUploadStatus(uploadId, UploadStatus.SUCCEEDED)
                            // The path is read before the delay, so the reload targets the folder
                            // shown when success arrived, even if the user navigates away
                            // meanwhile.
                            _state.value.currentPath.let {
                                delay(500)
                                loadFiles(it)
                            }
                        }
                        WorkInfo.State.FAILED -> {
                            val errorKey = workInfo.outputData.getString("error")
                            updateUploadFailed(uploadId, errorKey ?: context.getString(R.string.webdav_upload_failed))
                        }
                        // A cancelled upload drops its row entirely instead of showing as failed.
                        WorkInfo.State.CANCELLED -> {
                            removeUploadState(uploadId)
                        }
                        else -> {}
                    }
                }
        }
    }

    companion object {
        private const val KEY_PROGRESS = "progress"

        fun readableFileSize(bytes: Long): String {
            // Zero and negative sizes both show as "0 B".
            if (bytes <= 0) return "0 B"
            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            // The 1024 base is picked from the magnitude: 1536 bytes gives log ratio about 1.06,
            // so group 1 and "1.5 KB".
            val digitGroups = (Math.log10(bytes.toDouble()) / Math.log10(1024.0)).toInt()
            // At most one decimal place is shown, with grouping separators taken from the default
            // locale.
            return DecimalFormat("#,##0.#").format(
                bytes / Math.pow(1024.0, digitGroups.toDouble())
            ) + " " + units[digitGroups]
        }
    }

}
