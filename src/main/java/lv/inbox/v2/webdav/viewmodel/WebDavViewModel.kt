package lv.inbox.v2.webdav.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.text.DecimalFormat
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import lv.inbox.v2.settings.SettingsDataStore
import lv.inbox.v2.webdav.data.FileUploadState
import lv.inbox.v2.webdav.data.ThumbResolver
import lv.inbox.v2.webdav.data.UploadStatus
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.network.WebDavClient
import lv.inbox.v2.webdav.storage.FileStorage
import lv.inbox.v2.webdav.worker.FileDownloadWorker
import lv.inbox.v2.webdav.worker.FileUploadWorker

@HiltViewModel
class WebDavViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val client: WebDavClient,
    private val thumbResolver: ThumbResolver,
    private val storage: FileStorage,
    private val settingsDataStore: SettingsDataStore
) : ViewModel() {

    private var searchJob: Job? = null

    private val workManager = WorkManager.getInstance(context)

    // Root folder of the WebDAV tree
    private val rootItem = WebDavItem("", true, "/", null, null, Clock.System.now(), null, null, null)

    /**
     * The browser starts at the root folder with an empty search query.
     */
    private val _state = MutableStateFlow(BrowserState(currentFolder = rootItem, searchQuery = ""))

    public val state: StateFlow<BrowserState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // Until the stored mode is read, the state keeps its default view mode.
            val mode = lv.inbox.v2.webdav.data.FilesViewMode.fromName(settingsDataStore.webdavViewMode.first())
            if (mode != _state.value.viewMode) {
                _state.value = _state.value.copy(viewMode = mode)
            }
        }
    }

    // Store pending file sharing operations
    private val pendingShareOverrides = mutableMapOf<String, Boolean>()

    // One-shot events for snackbar messages
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * With no replay, events emitted while nothing collects are lost; the one-slot buffer lets an
     * emit go through without waiting for a slow collector.
     */
    public val messages: SharedFlow<String> = _messages.asSharedFlow()

    // One-shot events for launching the compose screen.
    private val _composeRequests = MutableSharedFlow<ComposeRequest>(extraBufferCapacity = 1)
    public val composeRequests: SharedFlow<ComposeRequest> = _composeRequests.asSharedFlow()

    private val downloadWorkIds = mutableMapOf<String, UUID>()
    private val uploadWorkIds = mutableMapOf<String, UUID>()
    private val openFileJobs = mutableMapOf<String, Job>()

    private fun proceedWithUpload(
        file: File,
        mimeType: String,
        checkExists: Boolean,
    ) {
        // The target is fixed when the call is made, so navigating elsewhere during the upload
        // does not move it. The folder path is expected to end in "/"; at the root, "/" + "a.txt"
        // gives "/a.txt".
        val destPath = _state.value.currentFolder.path + file.name
        val uploadId = java.util.UUID.randomUUID().toString()
        val accountName = lv.inbox.v2.login.AccountManagerSingleton.getActiveAccount()?.name

        addUploadState(
            FileUploadState(
                uploadId = uploadId,
                filename = file.name,
                localPath = file.absolutePath,
                webdavPath = destPath,
                progress = 0.0,
                status = UploadStatus.PENDING,
                accountName = accountName,
            ),
        )

        // Create upload work request using FileUploadWorker
        val uploadConstraints =
            Constraints
                .Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        val inputData =
            Data
                .Builder()
                .putString("file_path", file.absolutePath)
                .putString("destination_path", destPath)
                .putString("mime_type", mimeType)
                .putBoolean("check_exists", checkExists)
                .build()

        val uploadWork =
            OneTimeWorkRequestBuilder<FileUploadWorker>()
                .setConstraints(uploadConstraints)
                .setInputData(inputData)
                .addTag("upload")
                .addTag("upload_${file.name}")
                .apply {
                    if (accountName != null) {
                        addTag("account_$accountName")
                    }
                }.build()

        // Keyed by destination path, so a later upload to the same path replaces the stored id,
        // and whichever finishes first removes the entry.
        uploadWorkIds[destPath] = uploadWork.id
        // The work id is attached to the upload entry before enqueueing, so the entry can be tied
        // to its worker from the start.
        updateUploadStateWorkId(uploadId, uploadWork.id)
        workManager.enqueue(uploadWork)

        // Observe progress
        viewModelScope.launch {
            workManager.getWorkInfoByIdFlow(uploadWork.id).collect { workInfo ->
                when (workInfo?.state) {
                    WorkInfo.State.RUNNING -> {
                        // Reads 0 until the worker has published progress.
                        val progress = workInfo.progress.getFloat(FileUploadWorker.KEY_PROGRESS, 0f)
                        updateUploadProgress(destPath, progress, UploadStatus.UPLOADING)
                    }
                    WorkInfo.State.SUCCEEDED -> {
                        // Completion is shown and then the entry is removed at once, so finished
                        // uploads do not stay in the list.
                        updateUploadProgress(destPath, 1f, UploadStatus.COMPLETED)
                        removeUploadState(uploadId)
                        uploadWorkIds.remove(destPath)
                    }
                    // Cancellation is shown the same way as a failure.
                    WorkInfo.State.FAILED, WorkInfo.State.CANCELLED -> {
                        updateUploadProgress(destPath, 0f, UploadStatus.FAILED)
                        removeUploadState(uploadId)
                        uploadWorkIds.remove(destPath)
                    }
                    else -> {}
                }
            }
        }
    }

    private fun proceedWithUploadFromUri(
        uri: android.net.Uri,
        fileName: String,
        mimeType: String,
        checkExists: Boolean,
    ) {
        // Same path rule as file uploads; the name comes from the caller rather than from a File.
        val destPath = _state.value.currentFolder.path + fileName
        val uploadId = java.util.UUID.randomUUID().toString()
        val accountName = lv.inbox.v2.login.AccountManagerSingleton.getActiveAccount()?.name

        addUploadState(
            FileUploadState(
                uploadId = uploadId,
                filename = fileName,
                localPath = uri.toString(),
                webdavPath = destPath,
                progress = 0.0,
                status = UploadStatus.PENDING,
                accountName = accountName,
            ),
        )

        // Create upload work request using FileUploadWorker with URI
        val uploadConstraints =
            Constraints
                .Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        val inputData =
            Data
                .Builder()
                .putString("uri", uri.toString())
                .putString("destination_path", destPath)
                .putString("mime_type", mimeType)
                .putString("file_name", fileName)
                .putBoolean("check_exists", checkExists)
                .build()

        val uploadWork =
            OneTimeWorkRequestBuilder<FileUploadWorker>()
                .setConstraints(uploadConstraints)
                .setInputData(inputData)
                .addTag("upload")
                .addTag("upload_$fileName")
                .apply {
                    if (accountName != null) {
                        addTag("account_$accountName")
                    }
                }.build()

        uploadWorkIds[destPath] = uploadWork.id
        updateUploadStateWorkId(uploadId, uploadWork.id)
        workManager.enqueue(uploadWork)

        // Observe progress
        viewModelScope.launch {
            workManager.getWorkInfoByIdFlow(uploadWork.id).collect { workInfo ->
                when (workInfo?.state) {
                    WorkInfo.State.RUNNING -> {
                        val progress = workInfo.progress.getFloat(FileUploadWorker.KEY_PROGRESS, 0f)
                        updateUploadProgress(destPath, progress, UploadStatus.UPLOADING)
                    }
                    WorkInfo.State.SUCCEEDED -> {
                        updateUploadProgress(destPath, 1f, UploadStatus.COMPLETED)
                        removeUploadState(uploadId)
                        uploadWorkIds.remove(destPath)
                    }
                    WorkInfo.State.FAILED, WorkInfo.State.CANCELLED -> {
                        updateUploadProgress(destPath, 0f, UploadStatus.FAILED)
                        removeUploadState(uploadId)
                        uploadWorkIds.remove(destPath)
                    }
                    else -> {}
                }
            }
        }
    }

    public fun download(
        item: WebDavItem,
        onFinished: (Boolean) -> Unit,
    ) {
        // Skips a second request for the same path while one is tracked in progress or queued, so
        // one file never gets two download workers.
        if (_state.value.downloadProgress.containsKey(item.path) || downloadWorkIds.containsKey(item.path)) return
        // Files already marked local are not downloaded again.
        if (_state.value.localFiles[item.path] == true) return

        // Create download work request using FileDownloadWorker
        val downloadConstraints =
            Constraints
                .Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        val inputData =
            Data
                .Builder()
                .putString("file_path", item.path)
                .build()

        val downloadWork =
            OneTimeWorkRequestBuilder<FileDownloadWorker>()
                .setConstraints(downloadConstraints)
                .setInputData(inputData)
                .addTag("download_${item.filename}")
                .build()

        // Registered before enqueueing so the duplicate check above sees this request right away.
        downloadWorkIds[item.path] = downloadWork.id
        workManager.enqueue(downloadWork)

        // Observe progress
        viewModelScope.launch {
            workManager.getWorkInfoByIdFlow(downloadWork.id).collect { workInfo ->
                when (workInfo?.state) {
                    // The worker's own progress is not read here, so the UI shows a fixed halfway
                    // mark until a final state arrives.
                    WorkInfo.State.RUNNING -> {
                        // Intermediate progress while the worker runs
                        updateDownloadProgress(item.path, 0.5f, false, false)
                    }
                    WorkInfo.State.SUCCEEDED -> {
                        updateDownloadProgress(item.path, 1f, true, false)
                        // Refresh the list to update UI
                        refresh()
                        downloadWorkIds.remove(item.path)
                        onFinished(true)
                    }
                    WorkInfo.State.FAILED, WorkInfo.State.CANCELLED -> {
                        updateDownloadProgress(item.path, 0f, false, false)
                        downloadWorkIds.remove(item.path)
                        onFinished(false)
                    }
                    else -> {}
                }
            }
        }
    }

    companion object {
        // 50 MiB
        const val EMAIL_ATTACHMENT_SIZE_LIMIT = 52428800L
        private const val PREVIEW_ICON_PADDING_PX = 20
        private const val PREVIEW_ICON_SIZE_PX = 192

        fun readableFileSize(bytes: Long): String {
            // Zero and negative sizes return early because log10 of zero is negative infinity and
            // of a negative number is NaN.
            if (bytes <= 0L) return "0 B"
            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            val size = bytes.toDouble()
            // Index of the 1024-based unit
            val digitGroups = (Math.log10(size) / Math.log10(1024.0)).toInt()
            // Picks the 1024-based unit and scales into it: 1536 bytes gives log1024 ≈ 1.06, so
            // index 1 and "1.5 KB"; 1048576 gives exactly 2 and "1 MB".
            return DecimalFormat("#,##0.#").format(size / Math.pow(1024.0, digitGroups.toDouble())) + " " + units[digitGroups]
        }
    }
}
