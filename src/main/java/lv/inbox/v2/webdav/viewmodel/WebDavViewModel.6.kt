package lv.inbox.v2.webdav.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.webdav.data.FileUploadState
import lv.inbox.v2.webdav.data.Thumb
import lv.inbox.v2.webdav.data.UploadStatus
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.network.WebDavClient

@HiltViewModel
class WebDavViewModel @Inject constructor(
  private val client: WebDavClient, @ApplicationContext private val context: Context
) : ViewModel() {

  private val _state = MutableStateFlow(BrowserState())
  val state: StateFlow<BrowserState> = _state.asStateFlow()

  fun removeUploadState(uploadId: String) {
    _state.value = _state.value.copy(
      uploadStates = _state.value.uploadStates.filter { it.id != uploadId }
    )
  }

  // Upload file from URI
  fun uploadFileFromUri(
    uri: Uri, mimeType: String
  ) {
    viewModelScope.launch {
      try {
        // Extract actual filename from URI before creating upload state
        val currentFolderPath = _state.value.currentFolder.path

        // Try to get filename from ContentResolver query (cloud files)
        var fileName: String? = context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
          val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
          cursor.moveToFirst()
          cursor.getString(nameIndex)
        }

        // Fallback: use a generated name
        if (fileName == null) {
          fileName = "upload_${System.currentTimeMillis()}"
        }

        // Plain concatenation relies on the folder path ending in "/", e.g. "/user/docs/" +
        // "a.pdf" gives "/user/docs/a.pdf".
        val targetPath = "$currentFolderPath$fileName"
        // Check if file exists before creating upload state
        val fileExists = client.checkFileExists(targetPath)
        // An existing file is never overwritten. A FAILED entry is recorded instead and the upload
        // is not started.
        if (fileExists) {
          // Show error with the actual filename
          val errorUploadState = FileUploadState(
            id = UUID.randomUUID().toString(),
            fileName = fileName,
            localPath = uri.toString(),
            targetPath = targetPath,
            progress = 0.0,
            status = UploadStatus.FAILED,
            error = "FILE_ALREADY_EXISTS",
            mimeType = mimeType,
            accountLabel = AccountManagerSingleton.getActiveAccount()?.name
          )
          addUploadState(errorUploadState)
          return@launch
        }

        // Delegate to the common helper so behavior/paths match repo upload
        proceedWithUploadFromUri(uri, fileName, mimeType, checkExists = false) // Already checked
      } catch (e: Exception) {
        // If file checking fails, proceed with upload anyway
        val fallbackFileName = "upload_${System.currentTimeMillis()}"
        // Any failure in the name query or the existence check lands here. The upload still goes
        // ahead under a generated name, without an existence check.
        proceedWithUploadFromUri(uri, fallbackFileName, mimeType, checkExists = false)
      }
    }
  }

  // Hybrid search: merge existing results with server search results
  private suspend fun performHybridServerSearch(query: String) {
    // Queries under 2 characters return without touching state.
    if (query.length < 2) return
    val searchStartTime = System.currentTimeMillis()

    try {
      _state.value = _state.value.copy(isSearching = true)
      val currentFolderPath = _state.value.currentFolder.path

      android.util.Log.d(
        "WebDav", "Search: Starting server search for '$query' in $currentFolderPath"
      )

      val serverResults = client.searchFiles(_state.value.currentFolder.path, query)
      val serverSearchTime = System.currentTimeMillis() - searchStartTime

      android.util.Log.d(
        "WebDav", "Search: Server responded in ${serverSearchTime}ms with ${serverResults.size} results"
      )

      // Merge server results with any existing results
      val existingResults = _state.value.searchResults
      // distinctBy keeps the first entry per path, so an existing result wins over a server result
      // with the same path. The merged list is then ordered by path.
      val mergedResults =
        (existingResults + serverResults).distinctBy { it.path }.sortedBy { it.path }

      android.util.Log.d(
        "WebDav",
        "Search: Merged ${existingResults.size} local + ${serverResults.size} server = ${mergedResults.size} total unique results"
      )

      // Only server results get thumbnails here. They are added to the existing map, so earlier
      // thumbs stay and same-path entries are replaced.
      val thumbs = loadThumbs(serverResults)
      _state.value = _state.value.copy(
        searchResults = mergedResults,
        thumbs = _state.value.thumbs + thumbs,
        isSearching = false
      )
    } catch (e: kotlinx.coroutines.CancellationException) {
      // Reset searching state and propagate the cancellation
      _state.value = _state.value.copy(isSearching = false)
      // Rethrow so coroutine cancellation still propagates after clearing the flag. This catch
      // must stay ahead of the generic Exception catch, which would otherwise absorb the
      // cancellation.
      throw e
    } catch (e: Exception) {
      val searchTime = System.currentTimeMillis() - searchStartTime
      android.util.Log.e("WebDav", "Search: Server search failed after ${searchTime}ms: ${e.message}")

      // Server search failed - keep any existing results
      _state.value = _state.value.copy(isSearching = false)
    }
  }

  // Helper: return current active username defensively
  private fun currentActiveUsername(): String {
    // An empty string means no active account, and callers test it with isBlank.
    return AccountManagerSingleton.getActiveAccount()?.name ?: ""
  }

  // Ensure the folder passed to the ViewModel belongs to the active username when possible.
  private fun normalizeFolderForActiveAccount(folder: WebDavItem): WebDavItem {
    val actualUsername = currentActiveUsername()
    // With no active account, the folder and the state username are both left untouched.
    if (actualUsername.isBlank()) return folder
    // keep state username in sync with accounts helper
    if (_state.value.username != actualUsername) {
      _state.value = _state.value.copy(username = actualUsername)
    }
    return normalizeFolderForUsername(folder, actualUsername)
  }

  // Normalize a folder path to be rooted at the given username (/username/...).
  // If the path already starts with /username/, return unchanged. Otherwise
  // replace the folder with the home folder for the username and log a warning.
  private fun normalizeFolderForUsername(folder: WebDavItem, username: String): WebDavItem {
    if (username.isBlank()) return folder
    val homePath = "/${username}/"
    // The trailing slash in homePath stops a prefix match on a longer name. For user "ann",
    // "/ann/x/" is kept but "/anna/x/" is replaced.
    if (folder.path.startsWith(homePath)) return folder
    android.util.Log.w("WebDavViewModel", "normalizeFolderForUsername: Replacing stale folder '${folder.path}' with '${homePath}' for '${username}'")
    // Only the timestamps of the stale folder carry over. The name becomes the username.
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

  private suspend fun performSearch(query: String, silent: Boolean = false) {
    if (query.length < 2) return
    try {
      // Silent mode skips setting the loading flag and clearing the error. isLoading is still
      // reset afterwards.
      if (!silent) {
        _state.value = _state.value.copy(isLoading = true, error = null)
      }
      val results = client.searchFiles(_state.value.currentFolder.path, query)

      // Load thumbnails for any image files in search results
      val thumbs = loadThumbs(results)
      // Unlike the hybrid search, this replaces the results instead of merging them.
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
   * are keyed by the thumb's file path.
   */
  private suspend fun loadThumbs(items: List<WebDavItem>): Map<String, Thumb> = supervisorScope {
    items.filter { it.isImage }.map { item ->
      async { runCatching { client.downloadThumbImage(item.path) }.getOrNull() }
    }.awaitAll().filterNotNull().associateBy { it.file.path }
  }

  /**
   * Directories are skipped. The checks have no runCatching, so a failure in any one surfaces from
   * awaitAll.
   */
  private suspend fun checkLocalFiles(items: List<WebDavItem>): Map<String, Boolean> = supervisorScope {
    items.filter { !it.isDirectory }.map { item ->
      async { item.path to client.isFileDownloaded(item.path) }
    }.awaitAll().toMap()
  }

  private fun addDownload(path: String, progress: Double) {
    _state.value = _state.value.copy(
      downloadProgress = _state.value.downloadProgress + (path to progress.coerceIn(0.0, 1.0))
    )
  }

  private fun removeDownload(path: String) {
    _state.value = _state.value.copy(downloadProgress = _state.value.downloadProgress - path)
  }
}
