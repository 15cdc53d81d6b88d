package lv.inbox.v2.webdav.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import lv.inbox.mailapp.R
import lv.inbox.v2.settings.SettingsDataStore
import lv.inbox.v2.webdav.data.FileSortType
import lv.inbox.v2.webdav.data.FileUploadState
import lv.inbox.v2.webdav.data.FilesViewMode
import lv.inbox.v2.webdav.data.UploadStatus
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.network.WebDavException

@HiltViewModel
class WebDavViewModel @Inject constructor(
  @ApplicationContext private val context: Context,
  private val settingsDataStore: SettingsDataStore,
  private val workManager: WorkManager,
) : ViewModel() {
  private val _state = MutableStateFlow(BrowserState())
  val state: StateFlow<BrowserState> = _state

  // WorkManager job tracking
  private val downloadWorkIds = mutableMapOf<String, java.util.UUID>()
  private val uploadWorkIds = mutableMapOf<String, java.util.UUID>()

  // Loading-screen job tracking (for cancel while spinner is visible)
  private val openFileJobs = mutableMapOf<String, kotlinx.coroutines.Job>()


  internal fun addUpload(
    path: String,
    progress: Double,
  ) {
    // Progress is clamped to 0.0..1.0 (1.2 becomes 1.0), and a path already present is
    // overwritten.
    _state.value =
      _state.value.copy(
        uploadProgress =
          _state.value.uploadProgress + (path to progress.coerceIn(0.0, 1.0)),
      )
  }

  internal fun removeUpload(path: String) {
    _state.value = _state.value.copy(uploadProgress = _state.value.uploadProgress - path)
  }

  fun setSortType(sortType: FileSortType) {
    // Two separate emissions, so a collector can briefly see the new sortType with the old order.
    _state.value = _state.value.copy(sortType = sortType)

    // Re-sort the current items
    val currentItems = _state.value.items
    val sortedItems = sortItems(currentItems, sortType)
    _state.value = _state.value.copy(items = sortedItems)
  }

  fun setViewMode(viewMode: FilesViewMode) {
    // Skipping an unchanged mode avoids a redundant settings write.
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
    // With no creationDate the bogus check is skipped, so even a bogus lastModified is used.
    val creationDate = item.creationDate ?: return item.lastModified
    // Ties and older lastModified fall back to creationDate. Example: created 10:00, modified
    // 12:00 gives 12:00, but if 12:00 equals the detected bogus value the item sorts by 10:00.
    return if (item.lastModified != bogusLastModified && item.lastModified > creationDate) {
      item.lastModified
    } else {
      creationDate
    }
  }

  private fun sortItems(
    items: List<WebDavItem>,
    sortType: FileSortType,
  ): List<WebDavItem> =
    when (sortType) {
      // compareBy on !isDirectory puts directories first in every sort type (false orders before
      // true); the name comparison is case-sensitive.
      FileSortType.NAME_ASC ->
        items.sortedWith(compareBy<WebDavItem> { !it.isDirectory }
          .thenBy { it.name })
      FileSortType.NAME_DESC ->
        items.sortedWith(compareBy<WebDavItem> { !it.isDirectory }
          .thenByDescending { it.name })
      FileSortType.DATE_NEW -> {
        // Detected once over the whole list so every item is compared against the same value.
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
      // The extension is the text after the last dot, lowercased; names without a dot get "" and
      // sort first, with ties broken by full name.
      FileSortType.TYPE ->
        items.sortedWith(compareBy<WebDavItem> { !it.isDirectory }
          .thenBy { it.name.substringAfterLast('.', "").lowercase() }
          .thenBy { it.name })
    }

  internal fun emitError(error: Exception) {
    val message =
      when (error) {
        is WebDavException.Authentication -> context.getString(R.string.webdav_authentication_failed)
        is WebDavException.AccessDenied -> context.getString(R.string.webdav_access_denied)
        is WebDavException.Network -> error.message ?: context.getString(R.string.webdav_network_error)
        is WebDavException.Http ->
          if (error.code == 400) {
            context.getString(R.string.webdav_cannot_move_file)
          } else {
            context.getString(R.string.webdav_unexpected_http, error.code)
          }
        else -> error.message ?: context.getString(R.string.webdav_unknown_error)
      }
    _state.value = _state.value.copy(errorMessage = message)
  }

  private fun addUploadState(uploadState: FileUploadState) {
    _state.value = _state.value.copy(uploadStates = _state.value.uploadStates + uploadState)
  }

  private fun updateUploadStateWorkId(
    uploadId: String,
    workId: java.util.UUID,
  ) {
    _state.value =
      _state.value.copy(
        uploadStates =
          _state.value.uploadStates.map {
            if (it.id == uploadId) it.copy(workId = workId) else it
          },
      )
  }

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
                errorMessage = errorMessage,
                progress = 0.0,
              )
            } else {
              it
            }
          },
      )
  }

  fun retryUpload(uploadState: FileUploadState) {
    // Remove failed upload state
    removeUploadState(uploadState.id)

    // Re-initiate upload
    if (uploadState.filePath.startsWith("content://")) {
      val uri = Uri.parse(uploadState.filePath)
      // getType may return null, so a generic binary type is used.
      val mimeType = context.contentResolver.getType(uri) ?: "application/octet-stream"
      uploadFileFromUri(uri, mimeType)
    } else {
      val file = java.io.File(uploadState.filePath)
      if (file.exists()) {
        val mimeType = context.contentResolver.getType(Uri.fromFile(file)) ?: "application/octet-stream"
        uploadFile(file, mimeType)
      }
    }
  }

  fun cancelDownload(path: String) {
    // Cancel background WorkManager download if present
    downloadWorkIds[path]?.let { workId ->
      workManager.cancelWorkById(workId)
    }
    // Tracking is removed even when no work was recorded, so a repeated cancel is a no-op.
    downloadWorkIds.remove(path)

    // Cancel loading-screen job if the loading screen is currently showing
    openFileJobs[path]?.let { job ->
      job.cancel()
    }
    openFileJobs.remove(path)

    removeDownload(path)
  }

  fun cancelUpload(uploadId: String) {
    val upload = _state.value.uploadStates.find { it.id == uploadId }
    // An unknown id does nothing, including no pruning.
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

  fun cancelAllUploads() {
    // Cancel WorkManager for all uploads
    _state.value.uploadStates.forEach { upload ->
      upload.workId?.let { workId ->
        workManager.cancelWorkById(workId)
      }
      // removeUpload only touches uploadProgress, so the uploadStates list being iterated stays
      // unchanged.
      uploadWorkIds.remove(upload.destinationPath)
      removeUpload(upload.destinationPath)
    }

    // Clear uploads list
    _state.value = _state.value.copy(uploadStates = emptyList())

    // Prune cancelled work
    workManager.pruneWork()
  }

}
