/*
 * Drives a WebDAV file browser scoped to the active account's home folder "/<username>/" and
 * publishes everything through one BrowserState StateFlow, which each operation replaces with a
 * modified copy. Navigation calls go through refresh, which normalizes the folder to the account's
 * home and then runs loadFolderInternal: list, filter, sort, reapply pending share flags, then
 * fetch thumbnails and local-download flags. Uploads and downloads run as WorkManager one-time
 * requests. Their work IDs are kept in maps keyed by path, and WorkInfo flows are collected to
 * feed uploadStates and downloadProgress. Snackbar text and compose-screen requests go out on
 * one-shot SharedFlows. At construction the class also rebuilds upload entries from WorkManager
 * work tagged "upload", so uploads begun by an earlier instance reappear.
 */
package lv.inbox.v2.webdav.viewmodel

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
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
import java.io.FileOutputStream
import java.text.DecimalFormat
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import lv.inbox.mailapp.R
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.settings.SettingsDataStore
import lv.inbox.v2.webdav.data.FileSortType
import lv.inbox.v2.webdav.data.FileUploadState
import lv.inbox.v2.webdav.data.FilesViewMode
import lv.inbox.v2.webdav.data.Thumb
import lv.inbox.v2.webdav.data.ThumbResolver
import lv.inbox.v2.webdav.data.UploadStatus
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.network.WebDavClient
import lv.inbox.v2.webdav.network.WebDavException
import lv.inbox.v2.webdav.storage.FileStorage
import lv.inbox.v2.webdav.worker.FileDownloadWorker
import lv.inbox.v2.webdav.worker.FileUploadWorker
import lv.inbox.v2.webdav.viewmodel.sendViaEmail as sendViaEmailTask
import lv.inbox.v2.webdav.viewmodel.updateSearch as searchLocalThenServer

/**
 * Hilt injects the application Context, so every startActivity call below adds
 * FLAG_ACTIVITY_NEW_TASK, because Android requires that flag when an activity is started from a
 * non-Activity context.
 */
@HiltViewModel
class WebDavViewModel @Inject constructor(
    @ApplicationContext internal val context: Context,
    internal val client: WebDavClient,
    private val thumbResolver: ThumbResolver,
    internal val storage: FileStorage,
    private val settingsDataStore: SettingsDataStore
) : ViewModel() {

    /**
     * Holds the coroutine of the latest updateSearch call, so that each new query cancels the
     * previous one before it can write stale results.
     */
    private var searchJob: Job? = null

    /**
     * Taken from the application context. Every enqueue, observe, cancel and prune call in this
     * class goes through this one instance.
     */
    private val workManager = WorkManager.getInstance(context)

    // Root folder of the WebDAV tree
    private val rootItem = WebDavItem("", true, "/", null, null, Clock.System.now(), null, null, null)

    /**
     * Every write here is a read-modify-write of the whole state through copy(). The initial
     * currentFolder is rootItem with path "/", which the first refresh replaces with the account's
     * home folder when an account is active.
     */
    internal val _state = MutableStateFlow(BrowserState(currentFolder = rootItem, searchText = ""))

    public val state: StateFlow<BrowserState> = _state.asStateFlow()

    /**
     * Reads the stored view-mode name once. It writes state only when the mode differs from the
     * BrowserState default, which avoids a redundant emission.
     */
    init {
        viewModelScope.launch {
            val mode = FilesViewMode.fromName(settingsDataStore.webdavViewMode.first())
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
     * With no replay and a one-slot extra buffer, a message emitted while nothing collects is
     * dropped. While a collector is busy, one message waits in the buffer before emit suspends.
     */
    public val messages: SharedFlow<String> = _messages.asSharedFlow()

    // One-shot events for launching the compose screen.
    internal val _composeRequests = MutableSharedFlow<ComposeRequest>(extraBufferCapacity = 1)
    /**
     * The backing flow is internal rather than private, so functions elsewhere in this module that
     * receive this ViewModel can emit requests on it.
     */
    public val composeRequests: SharedFlow<ComposeRequest> = _composeRequests.asSharedFlow()

    /**
     * Maps a remote file path to its enqueued download work. download() treats any entry as a
     * transfer in flight and refuses a second one, and cancelDownload removes the entry.
     */
    internal val downloadWorkIds = mutableMapOf<String, UUID>()
    /**
     * Maps an upload's destination path to its work ID. Entries are written on enqueue or restore
     * and removed on a terminal state or on cancel. A second upload to the same path overwrites
     * the earlier ID.
     */
    private val uploadWorkIds = mutableMapOf<String, UUID>()
    /**
     * Jobs keyed by file path. cancelDownload cancels the job for a path and drops its entry.
     */
    private val openFileJobs = mutableMapOf<String, Job>()

    /**
     * Registers a PENDING entry, builds and enqueues the worker request, then mirrors WorkManager
     * states into that entry. The destination joins the current folder path, which ends in "/" for
     * folders built here, with the file name: "/u/docs/" and "a.pdf" give "/u/docs/a.pdf". It is
     * fixed at call time, so navigating away does not redirect the upload. The entry carries no
     * mimeType, so overwriteFile does nothing for entries made here.
     */
    private fun proceedWithUpload(
        file: File,
        mimeType: String,
        checkExists: Boolean,
    ) {
        val destPath = _state.value.currentFolder.path + file.name
        val uploadId = UUID.randomUUID().toString()
        val accountName = AccountManagerSingleton.getActiveAccountOrNull()?.name

        // The entry goes in before the work ID exists. updateUploadStateWorkId fills the ID in
        // later, so that cancelUpload can reach the work.
        addUploadState(
            FileUploadState(
                id = uploadId,
                fileName = file.name,
                filePath = file.absolutePath,
                destinationPath = destPath,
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

        // The worker receives the local absolute path. checkExists is forwarded as a flag for the
        // worker to act on.
        val inputData =
            Data
                .Builder()
                .putString(FileUploadWorker.KEY_FILE_PATH, file.absolutePath)
                .putString(FileUploadWorker.KEY_DESTINATION_PATH, destPath)
                .putString(FileUploadWorker.KEY_MIME_TYPE, mimeType)
                .putBoolean(FileUploadWorker.KEY_CHECK_EXISTS, checkExists)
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

        // The ID is recorded before enqueueing, so a cancel issued right away still finds it.
        uploadWorkIds[destPath] = uploadWork.id
        updateUploadStateWorkId(uploadId, uploadWork.id)
        workManager.enqueue(uploadWork)

        // Observe progress
        viewModelScope.launch {
            // RUNNING copies the worker's progress into the entry. Terminal states set a final
            // status and then remove the entry at once, so COMPLETED and FAILED are visible only
            // for that instant. ENQUEUED, BLOCKED and null leave the entry PENDING.
            workManager.getWorkInfoByIdFlow(uploadWork.id).collect { workInfo ->
                when (workInfo?.state) {
                    WorkInfo.State.RUNNING -> {
                        val progress = workInfo.progress.getDouble(FileUploadWorker.KEY_PROGRESS, 0.0)
                        updateUploadStateProgress(uploadId, progress, UploadStatus.UPLOADING)
                    }
                    WorkInfo.State.SUCCEEDED -> {
                        updateUploadStateProgress(uploadId, 1.0, UploadStatus.COMPLETED)
                        removeUploadState(uploadId)
                        uploadWorkIds.remove(destPath)
                    }
                    WorkInfo.State.FAILED, WorkInfo.State.CANCELLED -> {
                        updateUploadStateProgress(uploadId, 0.0, UploadStatus.FAILED)
                        removeUploadState(uploadId)
                        uploadWorkIds.remove(destPath)
                    }
                    else -> {}
                }
            }
        }
    }

    private fun proceedWithUploadFromUri(
        uri: Uri,
        fileName: String,
        mimeType: String,
        checkExists: Boolean,
    ) {
        val destPath = _state.value.currentFolder.path + fileName
        val uploadId = UUID.randomUUID().toString()
        val accountName = AccountManagerSingleton.getActiveAccountOrNull()?.name

        addUploadState(
            FileUploadState(
                id = uploadId,
                fileName = fileName,
                filePath = uri.toString(),
                destinationPath = destPath,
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

        // Besides the worker's key constants, the file name is passed under the literal key
        // "file_name", because a URI alone may not reveal it.
        val inputData =
            Data
                .Builder()
                .putString(FileUploadWorker.KEY_URI, uri.toString())
                .putString(FileUploadWorker.KEY_DESTINATION_PATH, destPath)
                .putString(FileUploadWorker.KEY_MIME_TYPE, mimeType)
                .putString("file_name", fileName)
                .putBoolean(FileUploadWorker.KEY_CHECK_EXISTS, checkExists)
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
                        val progress = workInfo.progress.getDouble(FileUploadWorker.KEY_PROGRESS, 0.0)
                        updateUploadStateProgress(uploadId, progress, UploadStatus.UPLOADING)
                    }
                    WorkInfo.State.SUCCEEDED -> {
                        updateUploadStateProgress(uploadId, 1.0, UploadStatus.COMPLETED)
                        removeUploadState(uploadId)
                        uploadWorkIds.remove(destPath)
                    }
                    WorkInfo.State.FAILED, WorkInfo.State.CANCELLED -> {
                        updateUploadStateProgress(uploadId, 0.0, UploadStatus.FAILED)
                        removeUploadState(uploadId)
                        uploadWorkIds.remove(destPath)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Both early returns leave onFinished uncalled. A file is skipped while its progress or work
     * ID is present, and also when localFiles already marks it downloaded.
     */
    public fun download(
        item: WebDavItem,
        onFinished: (Boolean) -> Unit,
    ) {
        if (_state.value.downloadProgress.containsKey(item.path) || downloadWorkIds.containsKey(item.path)) return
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
                .putString(FileDownloadWorker.KEY_FILE_PATH, item.path)
                .build()

        // Only a per-file tag is added, with no "upload" or account tag, so restoreActiveUploads
        // never rebuilds downloads.
        val downloadWork =
            OneTimeWorkRequestBuilder<FileDownloadWorker>()
                .setConstraints(downloadConstraints)
                .setInputData(inputData)
                .addTag("download_${item.filename}")
                .build()

        // The ID is stored before enqueueing, so the guard above rejects a quick second tap on the
        // same file.
        downloadWorkIds[item.path] = downloadWork.id
        workManager.enqueue(downloadWork)

        // Observe progress
        viewModelScope.launch {
            // Progress and completion handling are delegated to DownloadStateCollector, which is
            // given this ViewModel, the item and onFinished.
            workManager.getWorkInfoByIdFlow(downloadWork.id).collect(DownloadStateCollector(this@WebDavViewModel, item, onFinished))
        }
    }



    private enum class FolderContentsSource {
        FIREBASE_STATUS,
        FIREBASE_ENUM,
        WEBDAV_PROPFIND,
    }


    /**
     * If the current folder is outside "/<username>/", it is swapped for that home folder and the
     * list is cleared. When the path is unchanged the listed items stay. Search results and errors
     * are reset in both cases.
     */
    fun setUsername(username: String) {
        val currentFolder = _state.value.currentFolder
        val normalizedCurrent = normalizeFolderForUsername(currentFolder, username)
        _state.value = _state.value.copy(
            currentFolder = normalizedCurrent,
            items = if (normalizedCurrent.path == currentFolder.path) _state.value.items else emptyList(),
            searchResults = emptyList(),
            errorMessage = null,
            username = username,
        )
    }

    /**
     * A blank name is ignored. Otherwise the home path is built as "/name/" and loaded through
     * refresh.
     */
    fun openUserFolder(username: String) {
        if (username.isBlank()) return
        refresh(
            WebDavItem(
                username,
                true,
                "/$username/",
                null,
                null,
                Clock.System.now(),
                null,
                null,
                null,
            ),
        )
    }

    /**
     * The server root "/" is listed and only named directories are kept as domainFolders. Failures
     * are only logged and leave domainFolders as they were.
     */
    fun queryWebDavRoot() {
        viewModelScope.launch {
            try {
                val listedItems = client.listFiles("/")
                val filtered = listedItems.filter { it.isDirectory && it.name.isNotBlank() }
                _state.value = _state.value.copy(domainFolders = filtered)
            } catch (e: Exception) {
                Log.e("WebDavViewModel", "queryWebDavRoot: Error querying root: ${e.message}", e)
            }
        }
    }

    /**
     * This still goes through refresh. With an active account, a folder whose path does not start
     * with "/<username>/" is replaced by that home folder.
     */
    fun openDomainFolder(domainFolder: WebDavItem) {
        if (!domainFolder.isDirectory) return
        refresh(domainFolder)
    }

    /**
     * The default folder is read when refresh is called. silent=true loads without setting
     * isLoading or clearing errorMessage, which suits background reloads after an action.
     */
    fun refresh(
        folder: WebDavItem = _state.value.currentFolder,
        silent: Boolean = false,
    ) {
        viewModelScope.launch {
            val normalizedFolder = normalizeFolderForActiveAccount(folder)
            loadFolderInternal(normalizedFolder, silent)
        }
    }

    fun openFolder(item: WebDavItem) {
        if (!item.isDirectory) return
        refresh(item)
    }

    /**
     * Goes up one level, but never above the user's home. The username comes from the active
     * account and falls back to the one stored in state.
     */
    fun openParent() {
        val current = _state.value.currentFolder
        val activeUsername = currentActiveUsername()
        val currentUsername = if (activeUsername.isNotBlank()) activeUsername else _state.value.username
        val userRoot = "/$currentUsername/"
        // Nothing happens at the home folder or at the server root.
        if (current.path == userRoot || current.path == rootItem.path) return

        // The trailing slash is stripped, then everything from the last "/" is cut.
        // "/u/docs/work/" becomes "/u/docs/work" and then "/u/docs". A path with no "/" falls back
        // to the home path.
        val parentPath =
            current.path
                .trimEnd('/')
                .substringBeforeLast('/', missingDelimiterValue = userRoot.trimEnd('/'))
        // The result gets its trailing slash back: "/u/docs" becomes "/u/docs/". An empty result
        // or "/" maps to the home folder instead.
        val finalParentPath =
            if (parentPath.isEmpty() || parentPath == "/") {
                userRoot
            } else {
                "$parentPath/"
            }

        // The display name is the last path segment: "/u/docs/" gives "docs". Dates are carried
        // over from the current folder only to fill the item.
        refresh(
            WebDavItem(
                finalParentPath.trimEnd('/').substringAfterLast('/'),
                true,
                finalParentPath,
                null,
                null,
                current.lastModified,
                current.creationDate,
                null,
                null,
            ),
        )
    }

    /**
     * The text is stored at once for the UI. The search runs through the package-level
     * updateSearch, imported under an alias, because an unqualified call inside the class would
     * resolve to this member and recurse.
     */
    fun updateSearch(text: String) {
        _state.value = _state.value.copy(searchText = text)
        searchJob?.cancel()
        searchJob =
            viewModelScope.launch {
                searchLocalThenServer(text)
            }
    }

    /**
     * The item is removed from items and from localFiles only after the server delete succeeds.
     * Any failure becomes an errorMessage and leaves the list unchanged.
     */
    fun delete(item: WebDavItem) {
        viewModelScope.launch {
            try {
                client.deleteFile(item.path)
                val newItems = _state.value.items.filterNot { it.path == item.path }
                _state.value =
                    _state.value.copy(
                        items = newItems,
                        localFiles = _state.value.localFiles.filterKeys { it != item.path },
                    )

                // Re-apply search if active
                if (_state.value.searchText.isNotEmpty()) {
                    // Active search results are rebuilt from the new items list, so the deleted
                    // entry also leaves the results.
                    performLocalSearch(_state.value.searchText)
                }
            } catch (e: Exception) {
                emitError(e)
            }
        }
    }

    /**
     * Moves a file, or a folder recursively, into destinationFolder unless an entry with the same
     * name already exists there.
     */
    fun moveFile(
        item: WebDavItem,
        destinationFolder: WebDavItem,
        onFinished: (Boolean) -> Unit = {},
    ) {
        viewModelScope.launch {
            _state.value = _state.value.copy(errorMessage = null)
            try {
                val didMove =
                    if (item.isDirectory) {
                        // The destination gets a trailing slash and the folder name: moving
                        // "/u/a/" into "/u/b" checks "/u/b/a/".
                        val folderDestPath =
                            destinationFolder.path
                                .let { if (it.endsWith("/")) it else "$it/" }
                                .plus("${item.filename}/")

                        // For folders, check if it already exists at destination before moving
                        val exists = client.checkFileExists(folderDestPath)
                        // An existing target folder means a skip, with no merge into it.
                        if (exists) {
                            false
                        } else {
                            moveFolderRecursively(item, destinationFolder)
                            true
                        }
                    } else {
                        val destPath =
                            destinationFolder.path
                                .let { if (it.endsWith("/")) it else "$it/" }
                                .plus(item.filename)
                        val exists = client.checkFileExists(destPath)
                        if (exists) {
                            false
                        } else {
                            client.moveFile(item.path, destPath, false)
                            true
                        }
                    }

                // The item leaves the current list only when the move really happened.
                if (didMove) {
                    val newItems = _state.value.items.filterNot { it.path == item.path }
                    _state.value = _state.value.copy(items = newItems)
                    if (_state.value.searchText.isNotEmpty()) {
                        performLocalSearch(_state.value.searchText)
                    }
                }
                // onFinished gets true even when the move was skipped because the target existed.
                // Only an exception reports false.
                onFinished(true)
            } catch (e: Exception) {
                emitError(e)
                onFinished(false)
            }
        }
    }




    /**
     * Creates the target folder first, then moves each child file and recurses into each child
     * folder, then deletes the source folder. Only the path of destinationFolder is used.
     */
    private suspend fun moveFolderRecursively(folder: WebDavItem, destinationFolder: WebDavItem) {
        val folderName = folder.filename
        val destinationPathWithSlash = if (destinationFolder.path.endsWith("/")) destinationFolder.path else destinationFolder.path + "/"
        val newFolderPath = destinationPathWithSlash + folderName + "/"

        // Get the original folder path and ensure it ends with a slash for exact comparison
        val originalFolderPath = if (folder.path.endsWith("/")) folder.path else folder.path + "/"

        // Check if trying to move a folder into itself or its subfolder (by exact path)
        if (newFolderPath.startsWith(originalFolderPath)) {
            // This guards against moving a folder into itself or its own subtree. Moving "/u/a/"
            // into "/u/a/b/" gives "/u/a/b/a/", which starts with "/u/a/". Moving it into its
            // current parent "/u/" gives "/u/a/", equal to the source, and also throws.
            throw IllegalArgumentException("Cannot move folder into itself")
        }

        // Create the folder at destination
        client.createFolder(newFolderPath)

        // List all contents of the original folder, excluding the original folder itself
        val allItems = client.listFiles(folder.path).filter {
            // Exclude the original folder itself (comparing paths)
            val itemPath = if (it.path.endsWith("/")) it.path else it.path + "/"
            // Both sides are compared with a trailing slash, so a listing entry for the folder
            // itself is dropped whether it reads "/u/a" or "/u/a/".
            itemPath != originalFolderPath
        }

        // Track how many items were actually moved; items already at the destination are skipped
        var movedItems = 0

        // Move each item in the folder
        for (item in allItems) {
            // A child folder that already exists at the target is skipped entirely and not merged.
            if (item.isDirectory) {
                // Check if subfolder already exists at destination
                val subfolderDestPath = newFolderPath + item.filename + "/"
                if (!client.checkFileExists(subfolderDestPath)) {
                    // For subfolders, we need to recursively move them
                    val subfolderItem = item
                    // A placeholder item is built only to hand the new parent path to the
                    // recursive call. Its blank name is never read, because the recursion uses
                    // only destinationFolder.path.
                    val destinationFolderItem = WebDavItem(
                        name = "",
                        isDirectory = true,
                        path = newFolderPath,
                        contentLength = null,
                        contentType = null,
                        lastModified = item.lastModified,
                        creationDate = item.creationDate,
                        quotaUsed = null,
                        quotaAvailable = null
                    )
                    moveFolderRecursively(subfolderItem, destinationFolderItem)
                    movedItems++
                }
            } else {
                // Check if file already exists at destination
                val fileDestPath = newFolderPath + item.filename
                if (!client.checkFileExists(fileDestPath)) {
                    // Move the file
                    client.moveFile(item.path, fileDestPath, false)
                    movedItems++
                }
            }
        }

        // Only delete the source folder if we actually moved items or it was empty;
        // if every item already exists at the destination, the original folder is kept
        if (movedItems > 0 || allItems.isEmpty()) {
            // The source is deleted when at least one child moved or when it had no children.
            // Example: three children that all exist at the target give movedItems 0, and the
            // source stays.
            client.deleteFile(folder.path)
        }
    }

    /**
     * Returns a copy of domainFolders. The list stays empty until queryWebDavRoot has succeeded.
     */
    suspend fun getAllFolders(): List<WebDavItem> {
        return try {
            _state.value.domainFolders.toMutableList()
        } catch (e: Exception) {
            // If there's an error, return empty list
            emptyList()
        }
    }

    /**
     * The folder path is used as given, without account normalization. Its own entry is excluded
     * by exact string equality.
     */
    suspend fun getSubfolders(folder: WebDavItem): List<WebDavItem> {
        return try {
            // Get only the direct subfolders of the specified folder
            val allItems = client.listFiles(folder.path)
            allItems.filter { it.isDirectory && it.path != folder.path } // Exclude the folder itself
        } catch (e: Exception) {
            // If there's an error, return empty list
            emptyList()
        }
    }

    /**
     * Unlike getSubfolders, the folder is normalized to the active account first. Files are
     * included, and errors yield an empty list.
     */
    suspend fun getFolderContents(folder: WebDavItem): List<WebDavItem> {
        return try {
            val normalizedFolder = normalizeFolderForActiveAccount(folder)
            val contents = client.listFiles(normalizedFolder.path)
            return contents.filter { it.path != normalizedFolder.path } // Exclude the folder itself
        } catch (e: Exception) {
            // If there's an error, return empty list
            emptyList()
        }
    }

    /**
     * Folders are never offered. For a file, a share link is enabled and the item is marked shared
     * locally. The result is a Link request with sizeExceeded left false, or null on failure,
     * which is logged.
     */
    suspend fun prepareFileForCompose(item: WebDavItem): ComposeRequest? {
        if (item.isDirectory) return null
        return try {
            val link = client.enableShare(item.path)
            setItemShared(item.path, true)
            ComposeRequest.Link(link, item.filename)
        } catch (e: Exception) {
            Log.e("WebDavViewModel", "Error staging cloud file for attachment", e)
            null
        }
    }





    /**
     * Opens only a copy already held by storage whose file exists. Otherwise nothing happens, and
     * no download is started. Cancellation is not reported as an error.
     */
    fun openFile(item: WebDavItem) {
        viewModelScope.launch {
            try {
                val localFile = storage.get(item.path)
                if (localFile != null && localFile.file.exists()) {
                    openFileWithIntent(localFile.file, item.contentType)
                }
            } catch (e: Exception) {
                if (e !is CancellationException) {
                    emitError(e)
                }
            }
        }
    }

    /**
     * Exposes the file through this app's FileProvider authority and grants the viewer read access
     * to that URI only.
     */
    private fun openFileWithIntent(file: File, mimeType: String?) {
        try {
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )

            val mime = mimeType ?: MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(file.extension) ?: "*/*"

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // No viewer installed is silent. Any other failure is only logged, not shown.
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No app can open this type; the downloaded file is kept.
        } catch (e: Exception) {
            Log.e("WebDavViewModel", "Error opening file", e)
        }
    }

    /**
     * Delegates to the Context extension shareFilesAction, which receives this ViewModel.
     */
    fun shareFiles(items: List<WebDavItem>) {
        viewModelScope.launch {
            context.shareFilesAction(items, this@WebDavViewModel)
        }
    }

    /**
     * Records the expected flag in pendingShareOverrides and patches both items and searchResults,
     * so the icon updates without waiting for a reload.
     */
    private fun setItemShared(path: String, shared: Boolean) {
        pendingShareOverrides[path] = shared
        _state.value = _state.value.copy(
            items = _state.value.items.applyShared(path, shared),
            searchResults = _state.value.searchResults.applyShared(path, shared)
        )
    }

    /**
     * Copies only the item whose path matches and returns every other item unchanged.
     */
    private fun List<WebDavItem>.applyShared(path: String, shared: Boolean) =
        map { item -> if (item.path == path) item.copy(isShared = shared) else item }

    /** Keeps locally toggled share states until the server listing reports the same value. */
    private fun List<WebDavItem>.applyShareOverrides(): List<WebDavItem> {
        if (pendingShareOverrides.isEmpty()) return this
        return map { item ->
            val expected = pendingShareOverrides[item.path] ?: return@map item
            // An override stays until a listing agrees with it. If a share is stopped but the next
            // listing still reports it shared, the item is shown unshared. Once the listing also
            // reports it unshared, the override is removed.
            if (item.isShared == expected) {
                pendingShareOverrides.remove(item.path)
                item
            } else {
                item.copy(isShared = expected)
            }
        }
    }

    /**
     * Enables the share on the server, marks it locally, then opens a chooser carrying the link as
     * plain text.
     */
    fun shareFileLink(item: WebDavItem) {
        viewModelScope.launch {
            try {
                val link = client.enableShare(item.path)
                setItemShared(item.path, true)

                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, item.filename)
                    putExtra(Intent.EXTRA_TITLE, item.filename)
                    putExtra(Intent.EXTRA_TEXT, link)
                    // When a preview image can be made, it is attached as ClipData with read
                    // permission so share targets can show it. Without one, only the text is sent.
                    sharePreviewImageUri()?.let { imageUri ->
                        clipData = ClipData.newUri(context.contentResolver, item.filename, imageUri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                // The chooser is a new Intent, so it needs its own NEW_TASK flag to start from the
                // application context.
                val chooser = Intent.createChooser(intent, context.getString(R.string.webdav_share_file))
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(chooser)
            } catch (e: Exception) {
                Log.e("WebDavViewModel", "Error sharing link", e)
                emitError(e)
            }
        }
    }

    /**
     * Draws the app icon onto a white square and caches it as a PNG in the cache directory,
     * returning a FileProvider URI, or null on any failure.
     */
    private fun sharePreviewImageUri(): Uri? {
        return try {
            val dir = File(context.cacheDir, "share-preview").apply { mkdirs() }
            val file = File(dir, "launcher_icon_preview.png")
            // The bitmap is drawn only when the cached file is missing. Later calls reuse the file
            // until the cache is cleared.
            if (!file.exists()) {
                val bitmap = Bitmap.createBitmap(PREVIEW_ICON_SIZE_PX, PREVIEW_ICON_SIZE_PX, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawColor(Color.WHITE)
                // An icon ID of 0 falls back to the bundled launcher mipmap.
                val icon = context.applicationInfo.icon.takeIf { it != 0 } ?: R.mipmap.ic_launcher
                val drawable = ContextCompat.getDrawable(context, icon) ?: return null
                // Drawables with no intrinsic size report -1, so 152 is used instead, which avoids
                // a division by a non-positive value.
                val intrinsicWidth = drawable.intrinsicWidth.takeIf { it > 0 } ?: 152
                val intrinsicHeight = drawable.intrinsicHeight.takeIf { it > 0 } ?: 152
                val target = 152f
                // The icon is scaled to fit a 152 px box with its aspect ratio kept, then centered
                // in the 192 px square. A 96×96 icon scales to 152×152 at offset 20,20. A 200×100
                // icon scales by 0.76 to 152×76 at offset 20,58.
                val scale = minOf(target / intrinsicWidth, target / intrinsicHeight)
                val drawWidth = (intrinsicWidth * scale).toInt()
                val drawHeight = (intrinsicHeight * scale).toInt()
                val left = (PREVIEW_ICON_SIZE_PX - drawWidth) / 2
                val top = (PREVIEW_ICON_SIZE_PX - drawHeight) / 2
                drawable.setBounds(left, top, left + drawWidth, top + drawHeight)
                drawable.draw(canvas)
                // PNG is lossless, so the quality argument of 100 has no effect.
                FileOutputStream(file).use { stream ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                }
                bitmap.recycle()
            }
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        } catch (t: Throwable) {
            // Throwable is caught, so an out-of-memory error while drawing yields null rather than
            // ending the share.
            Log.w("WebDavViewModel", "Unable to create share preview image", t)
            null
        }
    }

    /**
     * The local flag is cleared only after the server call succeeds, and the confirmation is sent
     * through messages.
     */
    fun stopShare(item: WebDavItem) {
        viewModelScope.launch {
            try {
                client.disableShare(item.path)
                setItemShared(item.path, false)
                _messages.emit(context.getString(R.string.webdav_share_stopped))
            } catch (e: Exception) {
                Log.e("WebDavViewModel", "Error stopping share", e)
                emitError(e)
            }
        }
    }

    /**
     * Unlike shareFileLink, this updates the shared flag through a silent reload instead of a
     * local override. The clipboard is written only after the link is obtained.
     */
    fun copyLink(item: WebDavItem) {
        viewModelScope.launch {
            try {
                val link = client.enableShare(item.path)
                refresh(silent = true)

                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText(item.filename, link)
                clipboard.setPrimaryClip(clip)

                _messages.emit(context.getString(R.string.webdav_link_copied))
            } catch (e: Exception) {
                Log.e("WebDavViewModel", "Error copying link", e)
                emitError(e)
            }
        }
    }

    /**
     * The aliased package-level function does the work, so that this member does not call itself.
     */
    fun sendViaEmail(item: WebDavItem) {
        viewModelScope.launch {
            sendViaEmailTask(item)
        }
    }

    fun showCreateFolderDialog() {
        _state.value = _state.value.copy(showCreateFolderDialog = true)
    }



    fun hideCreateFolderDialog() {
        _state.value = _state.value.copy(
            showCreateFolderDialog = false,
        )
    }

    /**
     * Re-uploads a conflicted entry with the existence check off, keeping the original MIME type.
     * A content URI goes through the URI path, and a local file only if it still exists.
     */
    fun overwriteFile(uploadState: FileUploadState) {
        // Remove the upload state first
        removeUploadState(uploadState.id)
        
        // Get the file and original MIME type, then retry the upload without the existence check
        if (uploadState.filePath.startsWith("content://")) {
            val uri = Uri.parse(uploadState.filePath)
            // Without a stored mimeType, the entry is removed and nothing is enqueued.
            uploadState.mimeType?.let { mimeType ->
                proceedWithUploadFromUri(uri, uploadState.fileName, mimeType, checkExists = false)
            }
        } else {
            val file = File(uploadState.filePath)
            if (file.exists()) {
                uploadState.mimeType?.let { mimeType ->
                    proceedWithUpload(file, mimeType, checkExists = false)
                }
            }
        }
    }

    /**
     * Only COMPLETED entries are dropped. Entries from proceedWithUpload are already removed on
     * success, so this mainly clears those kept by observeUploadWork.
     */
    fun clearCompletedUploads() {
        _state.value = _state.value.copy(
            uploadStates = _state.value.uploadStates.filterNot { it.status == UploadStatus.COMPLETED }
        )
    }

    /**
     * Returns the modification time shared by at least half of the files (with at least three files),
     * which indicates the server reports a bogus last-modified value.
     */
    internal fun detectBogusLastModified(items: List<WebDavItem>): Instant? {
        // Only files count. Folders are ignored for this vote.
        val files = items.filter { !it.isDirectory }
        // Fewer than three files gives too small a sample, so nothing is flagged.
        if (files.size < 3) return null

        // The most common lastModified value and its count. With all values distinct, the first
        // one found wins with a count of 1.
        val mostFrequent = files
            .groupingBy { it.lastModified }
            .eachCount()
            .maxByOrNull { it.value }
            ?: return null

        // Flags the value when at least half the files share it. Four files with two equal times:
        // 2×2 ≥ 4, flagged. Five files with two equal: 4 < 5, not flagged.
        return if (mostFrequent.value * 2 >= files.size) mostFrequent.key else null
    }

    /**
     * Loads one folder into state. State is written once at the end, so a failure keeps the
     * previous folder and items.
     */
    private suspend fun loadFolderInternal(folder: WebDavItem, silent: Boolean) {
        try {
            val normalizedFolder = normalizeFolderForActiveAccount(folder)
            
            // A silent load keeps the current list and error visible while fetching.
            if (!silent) {
                _state.value = _state.value.copy(isLoading = true, errorMessage = null)
            }

            // A listing failure skips everything below and goes to the catch.
            val items = client.listFiles(normalizedFolder.path)

            // Drops entries with blank names and the folder's own entry, which the listing can
            // include.
            val filteredItems = items
                .filterNot { it.name.isBlank() }
                .filterNot { it.path == normalizedFolder.path }
            
            // Items are sorted before the overrides are applied. Overrides change only isShared,
            // so the order holds.
            val sortedItems = sortItems(filteredItems, _state.value.sortType)
            val itemsWithOverrides = sortedItems.applyShareOverrides()

            // The thumbs map is replaced with this folder's thumbnails. Search paths merge into it
            // instead.
            val thumbs = loadThumbs(itemsWithOverrides)
            // A failure of any single local-file check ends the whole load with an error, since
            // these checks do not catch failures.
            val localMap = checkLocalFiles(itemsWithOverrides)

            // currentFolder changes only here, after all fetches succeed.
            _state.value = _state.value.copy(
                currentFolder = normalizedFolder,
                items = itemsWithOverrides,
                isLoading = false,
                thumbs = thumbs,
                localFiles = localMap,
            )

        } catch (e: Exception) {
            // The folder as passed is logged, and the exception is turned into an errorMessage.
            Log.e("WebDavViewModel", "loadFolderInternal: Error loading ${folder.path}: ${e.message}", e)
            emitError(e)
        }
    }

    // ---- Local Search ----

    internal fun performLocalSearch(text: String) {
        // A one-character query leaves the previous searchResults untouched.
        if (text.length < 2) return

        val searchText = text.lowercase()
        // Case-insensitive substring match over the loaded items only: "Rep" matches "Q1
        // report.pdf". Subfolder contents are not searched.
        val results = _state.value.items.filter { item ->
            val itemName = item.filename.lowercase()
            return@filter itemName.contains(searchText)
        }

        _state.value = _state.value.copy(
            searchResults = results,
        )
    }

    /**
     * The name is trimmed and joined to the current folder with a trailing slash: "New " in
     * "/u/docs/" creates "/u/docs/New/".
     */
    fun createFolder(folderName: String) {
        viewModelScope.launch {
            try {
                val folderPath = "${_state.value.currentFolder.path}${folderName.trim()}/"
                client.createFolder(folderPath)

            } catch (e: Exception) {
                // On failure the dialog stays open, so the user can correct the name.
                emitError(e)
                return@launch
            }

            // The dialog closes and a silent reload is started. The reload runs in its own
            // coroutine, so its errors are reported by loadFolderInternal and not caught here.
            try {
                hideCreateFolderDialog()
                refresh(silent = true)

            } catch (e: Exception) {
                emitError(e)
            }
        }
    }

    /**
     * Renaming is delegated to renameFolderTask, which receives this ViewModel.
     */
    fun renameFolder(folder: WebDavItem, newName: String) {
        viewModelScope.launch {
            renameFolderTask(folder, newName, this@WebDavViewModel)
        }
    }

    /**
     * Renaming is delegated to renameFileTask, which receives this ViewModel.
     */
    fun renameFile(file: WebDavItem, newName: String) {
        viewModelScope.launch {
            renameFileTask(file, newName, this@WebDavViewModel)
        }
    }

    fun showUploadDialog() {
        _state.value = _state.value.copy(
            showUploadDialog = true,
        )
    }

    fun hideUploadDialog() {
        _state.value = _state.value.copy(
            showUploadDialog = false,
        )
    }

    /**
     * Check if a file already exists and upload it, or record a FILE_ALREADY_EXISTS conflict
     */
    fun uploadFile(file: File, mimeType: String) {
        // The conflict check runs against the current folder before enqueueing. Because the check
        // is done here, the worker gets checkExists=false.
        viewModelScope.launch {
            try {
                val targetPath = "${_state.value.currentFolder.path}${file.name}"
                val fileExists = client.checkFileExists(targetPath)
                
                // The conflict entry stores mimeType, which overwriteFile needs to re-enqueue the
                // upload.
                if (fileExists) {
                    // Create a failed upload state with FILE_ALREADY_EXISTS error
                    val uploadState = FileUploadState(
                        id = UUID.randomUUID().toString(),
                        fileName = file.name,
                        filePath = file.absolutePath,
                        destinationPath = targetPath,
                        progress = 0.0,
                        status = UploadStatus.FAILED,
                        error = "FILE_ALREADY_EXISTS",
                        mimeType = mimeType,
                        accountName = AccountManagerSingleton.getActiveAccountOrNull()?.name
                    )
                    
                    addUploadState(uploadState)
                } else {
                    // File doesn't exist, proceed with upload
                    proceedWithUpload(file, mimeType, false)
                }
            } catch (e: Exception) {
                // If we can't check existence, proceed with upload anyway
                proceedWithUpload(file, mimeType, false)
            }
        }
    }




  /**
   * Removes the entry with this ID. An unknown ID leaves the list as it is.
   */
  fun removeUploadState(uploadId: String) {
    _state.value = _state.value.copy(
      uploadStates = _state.value.uploadStates.filter { it.id != uploadId }
    )
  }

  // Upload file from URI
  fun uploadFileFromUri(
    uri: Uri, mimeType: String
  ) {
    // Finds a display name, checks for a conflict at the target, and enqueues. Any exception in
    // these steps, including the name lookup, falls to the catch, which uploads anyway under a
    // generated name.
    viewModelScope.launch {
      try {
        // Extract actual filename from URI before creating upload state
        val currentFolderPath = _state.value.currentFolder.path

        // Try to get filename from ContentResolver query (cloud files)
        var fileName: String? = context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
          val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
          // moveToFirst's result is not checked. An empty cursor, or a missing DISPLAY_NAME
          // column, whose index is -1, makes getString throw, which leads to the fallback in the
          // catch.
          cursor.moveToFirst()
          cursor.getString(nameIndex)
        }

        // Fallback: use a generated name
        if (fileName == null) {
          // A provider that returns no cursor gets a time-based name such as
          // "upload_1700000000000".
          fileName = "upload_${System.currentTimeMillis()}"
        }

        // The current folder was read before the query, so the target stays fixed even if
        // navigation happens meanwhile.
        val targetPath = "$currentFolderPath$fileName"
        // Check if file exists before creating upload state
        val fileExists = client.checkFileExists(targetPath)
        if (fileExists) {
          // Show error with the actual filename
          val errorUploadState = FileUploadState(
            id = UUID.randomUUID().toString(),
            fileName = fileName,
            filePath = uri.toString(),
            destinationPath = targetPath,
            progress = 0.0,
            status = UploadStatus.FAILED,
            error = "FILE_ALREADY_EXISTS",
            mimeType = mimeType,
            accountName = AccountManagerSingleton.getActiveAccountOrNull()?.name
          )
          addUploadState(errorUploadState)
          return@launch
        }

        // Delegate to the common helper so behavior/paths match repo upload
        proceedWithUploadFromUri(uri, fileName, mimeType, checkExists = false) // Already checked
      } catch (e: Exception) {
        // If file checking fails, proceed with upload anyway
        val fallbackFileName = "upload_${System.currentTimeMillis()}"
        // A fresh time-based name is generated here, so a name already read from the provider is
        // not reused on this path.
        proceedWithUploadFromUri(uri, fallbackFileName, mimeType, checkExists = false)
      }
    }
  }

  // Hybrid search: merge existing results with server search results
  internal suspend fun performHybridServerSearch(query: String) {
    // Queries shorter than two characters are ignored, matching performLocalSearch.
    if (query.length < 2) return
    val searchStartTime = System.currentTimeMillis()

    try {
      // isSearchingServer is cleared on every exit: success, cancellation and failure.
      _state.value = _state.value.copy(isSearchingServer = true)
      val currentFolderPath = _state.value.currentFolder.path

      Log.d(
        "WebDav", "Search: Starting server search for '$query' in $currentFolderPath"
      )

      // The server search is limited to the current folder path.
      val serverResults = client.searchFiles(_state.value.currentFolder.path, query)
      val serverSearchTime = System.currentTimeMillis() - searchStartTime

      Log.d(
        "WebDav", "Search: Server responded in ${serverSearchTime}ms with ${serverResults.size} results"
      )

      // Merge server results with any existing results
      val existingResults = _state.value.searchResults
      // Existing entries come first, so distinctBy keeps the local copy of any duplicate path. The
      // list is then sorted by path. Two local and three server results sharing one path give
      // four.
      val mergedResults =
        (existingResults + serverResults).distinctBy { it.path }.sortedBy { it.path }

      Log.d(
        "WebDav",
        "Search: Merged ${existingResults.size} local + ${serverResults.size} server = ${mergedResults.size} total unique results"
      )

      // Thumbnails are fetched only for server results and merged over the existing map.
      val thumbs = loadThumbs(serverResults)
      _state.value = _state.value.copy(
        searchResults = mergedResults,
        thumbs = _state.value.thumbs + thumbs,
        isSearchingServer = false
      )
    } catch (e: kotlinx.coroutines.CancellationException) {
      // Reset searching state and propagate the cancellation
      _state.value = _state.value.copy(isSearchingServer = false)
      // Cancellation is rethrown after the flag is reset, so the cancelled search job still ends
      // as cancelled.
      throw e
    } catch (e: Exception) {
      // On failure the local results stay as they are and the error is only logged, not shown.
      val searchTime = System.currentTimeMillis() - searchStartTime
      Log.e("WebDav", "Search: Server search failed after ${searchTime}ms: ${e.message}")

      // Server search failed - keep any existing results
      _state.value = _state.value.copy(isSearchingServer = false)
    }
  }

  // Helper: return current active username defensively
  private fun currentActiveUsername(): String {
    // Returns an empty string when no account is active, which callers treat as "do not
    // normalize".
    return AccountManagerSingleton.getActiveAccountOrNull()?.name ?: ""
  }

  // Ensure the folder passed to the ViewModel belongs to the active username when possible.
  private fun normalizeFolderForActiveAccount(folder: WebDavItem): WebDavItem {
    // With no active account, the folder passes through unchanged.
    val actualUsername = currentActiveUsername()
    if (actualUsername.isBlank()) return folder
    // keep state username in sync with accounts helper
    if (_state.value.username != actualUsername) {
      // The state username is kept in sync with the active account as a side effect.
      _state.value = _state.value.copy(username = actualUsername)
    }
    return normalizeFolderForUsername(folder, actualUsername)
  }

  // Normalize a folder path to be rooted at the given username (/username/...).
  // If the path already starts with /username/, return unchanged. Otherwise
  // replace the folder with the home folder for the username and log a warning.
  private fun normalizeFolderForUsername(folder: WebDavItem, username: String): WebDavItem {
    // A blank username means no rewrite.
    if (username.isBlank()) return folder
    val homePath = "/${username}/"
    // The trailing slash in the prefix stops "/u2/x/" from counting as inside "/u/".
    if (folder.path.startsWith(homePath)) return folder
    Log.w("WebDavViewModel", "normalizeFolderForUsername: Replacing stale folder '${folder.path}' with '${homePath}' for '${username}'")
    return WebDavItem(
      username,
      true,
      homePath,
      null,
      null,
      folder.lastModified,
      folder.creationDate,
      null,
      null
    )
  }

  /**
   * Unlike the hybrid search, this replaces searchResults outright and drives isLoading and
   * errorMessage.
   */
  private suspend fun performSearch(query: String, silent: Boolean = false) {
    if (query.length < 2) return
    try {
      if (!silent) {
        _state.value = _state.value.copy(isLoading = true, errorMessage = null)
      }
      val results = client.searchFiles(_state.value.currentFolder.path, query)

      // Load thumbnails for any image files in search results
      val thumbs = loadThumbs(results)
      _state.value = _state.value.copy(
        searchResults = results, thumbs = _state.value.thumbs + thumbs, isLoading = false
      )
    } catch (e: Exception) {
      _state.value = _state.value.copy(isLoading = false)
      emitError(e)
    }
  }

  /**
   * Each download is wrapped in runCatching under supervisorScope, so a failed thumbnail becomes
   * null and is dropped without cancelling the others. Non-image items are skipped, and results
   * are keyed by the item's path, as the grid looks them up.
   */
  private suspend fun loadThumbs(items: List<WebDavItem>): Map<String, Thumb> = supervisorScope {
    items.filter { it.isImage }.map { item ->
      async { runCatching { item.path to client.downloadThumbImage(item.path) }.getOrNull() }
    }.awaitAll().filterNotNull().toMap()
  }

  /**
   * One concurrent check per file, with folders skipped. A failing check makes awaitAll rethrow,
   * which fails the load.
   */
  private suspend fun checkLocalFiles(items: List<WebDavItem>): Map<String, Boolean> = supervisorScope {
    items.filter { !it.isDirectory }.map { item ->
      async { item.path to client.isFileDownloaded(item.path) }
    }.awaitAll().toMap()
  }

  /**
   * Progress is clamped into 0..1, so 1.2 is stored as 1.0. Writing the same path again replaces
   * its value.
   */
  internal fun addDownload(path: String, progress: Double) {
    _state.value = _state.value.copy(
      downloadProgress = _state.value.downloadProgress + (path to progress.coerceIn(0.0, 1.0))
    )
  }

  /**
   * Removing a path that is absent leaves the map as it is.
   */
  internal fun removeDownload(path: String) {
    _state.value = _state.value.copy(downloadProgress = _state.value.downloadProgress - path)
  }




  /**
   * Same clamping as addDownload, keyed by destination path.
   */
  internal fun addUpload(
    path: String,
    progress: Double,
  ) {
    _state.value =
      _state.value.copy(
        uploadProgress =
          _state.value.uploadProgress + (path to progress.coerceIn(0.0, 1.0)),
      )
  }

  /**
   * Removing a path that is absent leaves the map as it is.
   */
  internal fun removeUpload(path: String) {
    _state.value = _state.value.copy(uploadProgress = _state.value.uploadProgress - path)
  }

  /**
   * Only items are re-sorted. searchResults keep their order. The new type also applies to later
   * folder loads.
   */
  fun setSortType(sortType: FileSortType) {
    _state.value = _state.value.copy(sortType = sortType)

    // Re-sort the current items
    val currentItems = _state.value.items
    val sortedItems = sortItems(currentItems, sortType)
    _state.value = _state.value.copy(items = sortedItems)
  }

  /**
   * A repeated mode is ignored. A change is shown at once and saved in the background.
   */
  fun setViewMode(viewMode: FilesViewMode) {
    if (_state.value.viewMode == viewMode) return
    _state.value = _state.value.copy(viewMode = viewMode)
    viewModelScope.launch { settingsDataStore.saveWebdavViewMode(viewMode.name) }
  }

  /**
   * Uses `lastModified` when it is newer than `creationDate` and does not match
   * the detected bogus timestamp; otherwise falls back to `creationDate`.
   * Items without a `creationDate` always use `lastModified`.
   */
  private fun effectiveDate(
    item: WebDavItem,
    bogusLastModified: Instant?,
  ): Instant {
    // Example: created at 10:00 and modified at 12:00, where 12:00 is not the flagged time, gives
    // 12:00. If 12:00 is the flagged time, it gives 10:00. An item with no creationDate uses
    // lastModified.
    val creationDate = item.creationDate ?: return item.lastModified
    return if (item.lastModified != bogusLastModified && item.lastModified > creationDate) {
      item.lastModified
    } else {
      creationDate
    }
  }

  /**
   * Every order puts folders before files, because false sorts before true in the !isDirectory
   * key.
   */
  private fun sortItems(
    items: List<WebDavItem>,
    sortType: FileSortType,
  ): List<WebDavItem> =
    when (sortType) {
      FileSortType.NAME_ASC ->
        items.sortedWith(compareBy<WebDavItem> { !it.isDirectory }
          .thenBy { it.name })
      FileSortType.NAME_DESC ->
        items.sortedWith(compareBy<WebDavItem> { !it.isDirectory }
          .thenByDescending { it.name })
      // The bogus timestamp is detected over the same list being sorted, so it is recomputed on
      // each call.
      FileSortType.DATE_NEW -> {
        val bogusLastModified = detectBogusLastModified(items)
        items.sortedWith(compareBy<WebDavItem> { !it.isDirectory }
          .thenByDescending { effectiveDate(it, bogusLastModified) })
      }
      FileSortType.DATE_OLD -> {
        val bogusLastModified = detectBogusLastModified(items)
        items.sortedWith(compareBy<WebDavItem> { !it.isDirectory }
          .thenBy { effectiveDate(it, bogusLastModified) })
      }
      FileSortType.SIZE_LARGE ->
        items.sortedWith(compareBy<WebDavItem> { !it.isDirectory }
          .thenByDescending { it.size })
      FileSortType.SIZE_SMALL ->
        items.sortedWith(compareBy<WebDavItem> { !it.isDirectory }
          .thenBy { it.size })
      // Groups by lower-cased extension, where names without a dot get "" and sort first, then by
      // name within each group.
      FileSortType.TYPE ->
        items.sortedWith(compareBy<WebDavItem> { !it.isDirectory }
          .thenBy { it.name.substringAfterLast('.', "").lowercase() }
          .thenBy { it.name })
    }

  /**
   * Maps WebDAV errors to localized text and writes it to errorMessage, not to the messages flow.
   */
  internal fun emitError(error: Exception) {
    val message =
      when (error) {
        is WebDavException.Authentication -> context.getString(R.string.webdav_authentication_failed)
        is WebDavException.AccessDenied -> context.getString(R.string.webdav_access_denied)
        is WebDavException.Network -> error.message ?: context.getString(R.string.webdav_network_error)
        is WebDavException.Http ->
          if (error.code == 400) {
            // An HTTP 400 is shown as the cannot-move text. Any other code goes into the generic
            // HTTP message, such as 507.
            context.getString(R.string.webdav_cannot_move_file)
          } else {
            context.getString(R.string.webdav_unexpected_http, error.code)
          }
        else -> error.message ?: context.getString(R.string.webdav_unknown_error)
      }
    _state.value = _state.value.copy(errorMessage = message)
  }

  /**
   * Appends the entry. Entries are not deduplicated by path.
   */
  private fun addUploadState(uploadState: FileUploadState) {
    _state.value = _state.value.copy(uploadStates = _state.value.uploadStates + uploadState)
  }

  /**
   * Attaches the work ID to the entry once the request is built.
   */
  private fun updateUploadStateWorkId(
    uploadId: String,
    workId: UUID,
  ) {
    _state.value =
      _state.value.copy(
        uploadStates =
          _state.value.uploadStates.map {
            if (it.id == uploadId) it.copy(workId = workId) else it
          },
      )
  }

  /**
   * Sets progress, clamped to 0..1, together with the status. Used by the upload observers.
   */
  internal fun updateUploadStateProgress(
    uploadId: String,
    progress: Double,
    status: UploadStatus,
  ) {
    _state.value =
      _state.value.copy(
        uploadStates =
          _state.value.uploadStates.map {
            if (it.id == uploadId) {
              it.copy(progress = progress.coerceIn(0.0, 1.0), status = status)
            } else {
              it
            }
          },
      )
  }

  /**
   * COMPLETED forces progress to 1.0. Other statuses keep the last progress.
   */
  internal fun updateUploadStateStatus(
    uploadId: String,
    status: UploadStatus,
  ) {
    _state.value =
      _state.value.copy(
        uploadStates =
          _state.value.uploadStates.map {
            if (it.id == uploadId) {
              it.copy(
                status = status,
                progress = if (status == UploadStatus.COMPLETED) 1.0 else it.progress,
              )
            } else {
              it
            }
          },
      )
  }

  /**
   * Marks the entry FAILED with the given message and resets its progress to 0.
   */
  internal fun updateUploadStateError(
    uploadId: String,
    errorMessage: String,
  ) {
    _state.value =
      _state.value.copy(
        uploadStates =
          _state.value.uploadStates.map {
            if (it.id == uploadId) {
              it.copy(
                status = UploadStatus.FAILED,
                error = errorMessage,
                progress = 0.0,
              )
            } else {
              it
            }
          },
      )
  }

  /**
   * Unlike overwriteFile, a retry runs the conflict check again, so a file that now exists becomes
   * a new FILE_ALREADY_EXISTS entry.
   */
  fun retryUpload(uploadState: FileUploadState) {
    // Remove failed upload state
    removeUploadState(uploadState.id)

    // Re-initiate upload
    if (uploadState.filePath.startsWith("content://")) {
      val uri = Uri.parse(uploadState.filePath)
      // The MIME type is looked up again instead of read from the entry, falling back to
      // application/octet-stream.
      val mimeType = context.contentResolver.getType(uri) ?: "application/octet-stream"
      uploadFileFromUri(uri, mimeType)
    } else {
      val file = File(uploadState.filePath)
      if (file.exists()) {
        // A local file that no longer exists is not retried, and its entry is already removed.
        val mimeType = context.contentResolver.getType(Uri.fromFile(file)) ?: "application/octet-stream"
        uploadFile(file, mimeType)
      }
    }
  }

  /**
   * Stops the background work and any open-file job for the path, then clears its progress. A path
   * with neither is still removed from downloadProgress.
   */
  fun cancelDownload(path: String) {
    // Cancel background WorkManager download if present
    downloadWorkIds[path]?.let { workId ->
      workManager.cancelWorkById(workId)
    }
    downloadWorkIds.remove(path)

    // Cancel loading-screen job if the loading screen is currently showing
    openFileJobs[path]?.let { job ->
      job.cancel()
    }
    openFileJobs.remove(path)

    removeDownload(path)
  }

  /**
   * An unknown ID does nothing. Otherwise the work is cancelled, the path and progress tracking
   * are dropped, the entry is removed, and finished work records are pruned from WorkManager's
   * database.
   */
  fun cancelUpload(uploadId: String) {
    val upload = _state.value.uploadStates.find { it.id == uploadId }
    if (upload != null) {
      // Cancel WorkManager work for this specific upload
      upload.workId?.let { workId ->
        workManager.cancelWorkById(workId)
      }

      // Remove work ID tracking
      uploadWorkIds.remove(upload.destinationPath)

      // Remove from uploads list
      removeUpload(upload.destinationPath)

      // Remove from uploadStates list
      removeUploadState(uploadId)

      // Prune cancelled work
      workManager.pruneWork()
    }
  }

  /**
   * Every entry is dropped, including failed and completed ones, and any work they reference is
   * cancelled.
   */
  fun cancelAllUploads() {
    // Cancel WorkManager for all uploads
    _state.value.uploadStates.forEach { upload ->
      upload.workId?.let { workId ->
        workManager.cancelWorkById(workId)
      }
      uploadWorkIds.remove(upload.destinationPath)
      removeUpload(upload.destinationPath)
    }

    // Clear uploads list
    _state.value = _state.value.copy(uploadStates = emptyList())

    // Prune cancelled work
    workManager.pruneWork()
  }



    /**
     * Requests for the compose screen: Attachment carries a file URI string, and Link a shared
     * URL, display name and size-exceeded flag.
     */
    sealed interface ComposeRequest {
        data class Attachment(val fileUri: String) : ComposeRequest
        data class Link(
            val url: String,
            val name: String,
            val sizeExceeded: Boolean = false
        ) : ComposeRequest
    }

    private val _pendingComposeRequest = MutableStateFlow<ComposeRequest?>(null)

    private val _currentAccountIdForQuota = MutableStateFlow<String?>(null)


    /**
     * Kotlin runs property initializers and init blocks in textual order, so workManager and
     * _state above are ready before this runs.
     */
    init {
        restoreActiveUploads()
    }

    /**
     * Rebuilds upload entries from WorkManager so uploads survive recreation of the ViewModel.
     */
    fun restoreActiveUploads() {
        viewModelScope.launch {
            try {
                // first() takes a single snapshot of the tagged work. Later changes are followed
                // per upload by observeUploadWork.
                val workInfos = workManager.getWorkInfosByTagFlow("upload").first()
                // Succeeded, cancelled and blocked work is skipped. Failed work is kept so its
                // error can be shown.
                val activeWork = workInfos.filter {
                    it.state == WorkInfo.State.RUNNING ||
                    it.state == WorkInfo.State.ENQUEUED ||
                    it.state == WorkInfo.State.FAILED
                }

                for (workInfo in activeWork) {
                    // Falls back to the "upload_" tag when the work has no output yet
                    val destinationPath = workInfo.outputData.getString(FileUploadWorker.KEY_DESTINATION_PATH)
                        ?: workInfo.tags.find { it.startsWith("upload_") }?.removePrefix("upload_")
                        ?: continue

                    // Work already tracked by ID or destination is skipped, so calling this again
                    // adds no duplicates.
                    val existingState = _state.value.uploadStates.find {
                        it.workId == workInfo.id || it.destinationPath == destinationPath
                    }
                    if (existingState != null) continue

                    // When the destination came from the tag it is only a file name, so this
                    // yields that name unchanged.
                    val fileName = destinationPath.substringAfterLast('/')
                    val uploadId = UUID.randomUUID().toString()
                    val accountName = workInfo.tags.find { it.startsWith("account_") }
                        ?.removePrefix("account_")
                    // Reads progress under the local KEY_PROGRESS key, "progress".
                    val progress = workInfo.progress.getDouble(KEY_PROGRESS, 0.0)

                    val status = when (workInfo.state) {
                        WorkInfo.State.RUNNING -> UploadStatus.UPLOADING
                        WorkInfo.State.FAILED -> UploadStatus.FAILED
                        else -> UploadStatus.PENDING
                    }

                    // Uses the worker's error output, or a generic failure text if there is none.
                    val error = if (workInfo.state == WorkInfo.State.FAILED)
                        workInfo.outputData.getString(FileUploadWorker.KEY_ERROR)
                            ?: context.getString(R.string.webdav_upload_failed)
                    else null

                    // filePath stays empty because neither the output data nor the tags carry the
                    // source.
                    addUploadState(
                        FileUploadState(
                            id = uploadId,
                            fileName = fileName,
                            filePath = "",
                            destinationPath = destinationPath,
                            progress = progress,
                            status = status,
                            error = error,
                            workId = workInfo.id,
                            accountName = accountName
                        )
                    )

                    uploadWorkIds[destinationPath] = workInfo.id

                    // Failed work is already final, so only live work gets an observer.
                    if (workInfo.state != WorkInfo.State.FAILED) {
                        observeUploadWork(uploadId, workInfo.id)
                    }
                }

            } catch (e: Exception) {
                Log.e("WebDavViewModel", "Error restoring active uploads: ${e.message}", e)
            }
        }
    }

    /**
     * Unlike the observers in proceedWithUpload, this keeps COMPLETED and FAILED entries in the
     * list for the user to clear or retry.
     */
    private fun observeUploadWork(uploadId: String, workId: UUID) {
        viewModelScope.launch {
            workManager.getWorkInfoByIdFlow(workId)
                .collect { workInfo ->
                    when (workInfo?.state) {
                        WorkInfo.State.RUNNING -> {
                            val progress = workInfo.progress.getDouble(KEY_PROGRESS, 0.0)
                            updateUploadStateProgress(uploadId, progress, UploadStatus.UPLOADING)
                        }
                        WorkInfo.State.SUCCEEDED -> {
                            updateUploadStateStatus(uploadId, UploadStatus.COMPLETED)
                            // The folder is captured before the 500 ms delay. loadFolderInternal
                            // sets currentFolder, so if the user navigated during the delay, the
                            // view moves back to this folder.
                            _state.value.currentFolder.let {
                                delay(500)
                                refresh(it, silent = true)
                            }
                        }
                        WorkInfo.State.FAILED -> {
                            val errorKey = workInfo.outputData.getString(FileUploadWorker.KEY_ERROR)
                            updateUploadStateError(uploadId, errorKey ?: context.getString(R.string.webdav_upload_failed))
                        }
                        WorkInfo.State.CANCELLED -> {
                            removeUploadState(uploadId)
                        }
                        else -> {}
                    }
                }
        }
    }

    /**
     * EMAIL_ATTACHMENT_SIZE_LIMIT equals 50 × 1024 × 1024 bytes.
     */
    companion object {
        // 50 MiB
        const val EMAIL_ATTACHMENT_SIZE_LIMIT = 52428800L
        private const val PREVIEW_ICON_PADDING_PX = 20
        private const val PREVIEW_ICON_SIZE_PX = 192
        private const val KEY_PROGRESS = "progress"

        /**
         * Formats a byte count with 1024-based units and one optional decimal. Counts of zero or
         * less give "0 B". Separators follow the default locale.
         */
        fun readableFileSize(bytes: Long): String {
            if (bytes <= 0L) return "0 B"
            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            val size = bytes.toDouble()
            // Index of the 1024-based unit
            val digitGroups = (Math.log10(size) / Math.log10(1024.0)).toInt()
            // Example: 1536 / 1024¹ = 1.5, giving "1.5 KB". 1 048 576 bytes gives "1 MB", because
            // "#" omits a zero decimal.
            return DecimalFormat("#,##0.#").format(size / Math.pow(1024.0, digitGroups.toDouble())) + " " + units[digitGroups]
        }
    }
}
