package lv.inbox.v2.webdav.viewmodel

import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.webdav.data.FileUploadState
import lv.inbox.v2.webdav.data.UploadStatus
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.network.WebDavClient

@HiltViewModel
class WebDavViewModel @Inject constructor(
    internal val client: WebDavClient
) : ViewModel() {
    internal val _state: MutableStateFlow<BrowserState> = MutableStateFlow(BrowserState())
    val state: StateFlow<BrowserState> = _state

    fun hideCreateFolderDialog() {
        _state.value = _state.value.copy(
            showCreateFolderDialog = false,
        )
    }

    fun overwriteFile(uploadState: FileUploadState) {
        // Remove the upload state first
        removeUploadState(uploadState.id)
        
        // Get the file and original MIME type, then retry the upload without the existence check
        if (uploadState.filePath.startsWith("content://")) {
            val uri = Uri.parse(uploadState.filePath)
            // Without a stored MIME type nothing is uploaded. The old state is already removed, so
            // the entry just disappears.
            uploadState.mimeType?.let { mimeType ->
                proceedWithUploadFromUri(uri, uploadState.fileName, mimeType, checkExists = false)
            }
        } else {
            val file = File(uploadState.filePath)
            // A local file that no longer exists is skipped silently, again after its state was
            // removed.
            if (file.exists()) {
                uploadState.mimeType?.let { mimeType ->
                    proceedWithUpload(file, mimeType, checkExists = false)
                }
            }
        }
    }

    fun clearCompletedUploads() {
        _state.value = _state.value.copy(
            uploadStates = _state.value.uploadStates.filterNot { it.status == UploadStatus.COMPLETED }
        )
    }

    /**
     * Returns the modification time shared by at least half of the files (with at least three files),
     * which indicates the server reports a bogus last-modified value.
     */
    private fun detectBogusLastModified(items: List<WebDavItem>): Instant? {
        val files = items.filter { !it.isDirectory }
        // Only files count, and directories never do. With fewer than three files, one shared
        // timestamp proves nothing, so the result is null.
        if (files.size < 3) return null

        val mostFrequent = files
            .groupingBy { it.lastModified }
            .eachCount()
            .maxByOrNull { it.value }
            ?: return null

        // Integer test for "at least half". With 4 files, 2 sharing a time gives 2*2 >= 4 and
        // returns that time; with 5 files, 3 are needed.
        return if (mostFrequent.value * 2 >= files.size) mostFrequent.key else null
    }

    private suspend fun loadFolderInternal(folder: WebDavItem, silent: Boolean) {
        try {
            val normalizedFolder = normalizeFolderForActiveAccount(folder)
            
            // A silent refresh leaves the loading flag and any current error untouched.
            if (!silent) {
                _state.value = _state.value.copy(isLoading = true, error = null)
            }

            val items = client.listFiles(normalizedFolder.path)

            val filteredItems = items
                .filterNot { it.name.isBlank() }
                .filterNot { it.path == normalizedFolder.path }
            
            val sortedItems = sortItems(filteredItems, _state.value.sortType)
            val itemsWithOverrides = applyShareOverrides(sortedItems)

            val buckets = loadThumbs(itemsWithOverrides)
            val localMap = checkLocalFiles(itemsWithOverrides)

            _state.value = _state.value.copy(
                currentFolder = normalizedFolder,
                items = itemsWithOverrides,
                isLoading = false,
                thumbBuckets = buckets,
                localFileStatus = localMap,
            )

        } catch (e: Exception) {
            Log.e("WebDavViewModel", "loadFolderInternal: Error loading ${folder.path}: ${e.message}", e)
            emitError(e)
        }
    }

    // ---- Local Search ----

    private fun performLocalSearch(text: String) {
        // Queries shorter than two characters leave the previous searchList in place.
        if (text.length < 2) return

        val searchText = text.lowercase()
        // Searches only the items already loaded for the current folder, ignoring case.
        val results = _state.value.items.filter { item ->
            val itemName = item.filename.lowercase()
            return@filter itemName.contains(searchText)
        }

        _state.value = _state.value.copy(
            searchList = results,
        )
    }

    fun createFolder(folderName: String) {
        viewModelScope.launch {
            try {
                // Joined without a separator. A current path of "/docs/" and a name of " a " give
                // "/docs/a/".
                val folderPath = "${_state.value.currentFolder.path}${folderName.trim()}/"
                client.createFolder(folderPath)

            } catch (e: Exception) {
                emitError(e)
                // Returning here keeps the dialog open and skips the refresh when creation failed.
                return@launch
            }

            try {
                hideCreateFolderDialog()
                refresh(silent = true)

            } catch (e: Exception) {
                emitError(e)
            }
        }
    }

    fun renameFolder(folder: WebDavItem, newName: String) {
        viewModelScope.launch {
            renameFolderTask(folder, newName, this@WebDavViewModel)
        }
    }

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
        viewModelScope.launch {
            try {
                val targetPath = "${_state.value.currentFolder.path}${file.name}"
                val fileExists = client.checkFileExists(targetPath)
                
                if (fileExists) {
                    // Create a failed upload state with FILE_ALREADY_EXISTS error
                    val uploadState = lv.inbox.v2.webdav.data.FileUploadState(
                        id = java.util.UUID.randomUUID().toString(),
                        fileName = file.name,
                        filePath = file.absolutePath,
                        targetPath = targetPath,
                        progress = 0.0,
                        status = UploadStatus.FAILED,
                        error = "FILE_ALREADY_EXISTS",
                        mimeType = mimeType,
                        accountName = AccountManagerSingleton.activeAccount?.name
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

}
