/*
 * Holds one immutable snapshot of the WebDAV file browser screen: the open folder, its listing and
 * search results, loading and error flags, transfer progress, thumbnails, dialog visibility, and
 * sort and view choices.
 */
package lv.inbox.v2.webdav.viewmodel

import lv.inbox.v2.webdav.data.FileSortType
import lv.inbox.v2.webdav.data.FileUploadState
import lv.inbox.v2.webdav.data.FilesViewMode
import lv.inbox.v2.webdav.data.Thumb
import lv.inbox.v2.webdav.data.WebDavItem

/**
 * Only currentFolder lacks a default, so a starting state needs just the folder; as a data class
 * it can be changed with copy, which keeps every other field unchanged.
 */
data class BrowserState(
    val currentFolder: WebDavItem,
    val items: List<WebDavItem> = emptyList(),
    val searchText: String = "",
    val searchResults: List<WebDavItem> = emptyList(),
    val isLoading: Boolean = false,
    val isSearchingServer: Boolean = false,
    val errorMessage: String? = null,
    val downloadProgress: Map<String, Double> = emptyMap(),
    val uploadProgress: Map<String, Double> = emptyMap(),
    val uploadStates: List<FileUploadState> = emptyList(),
    val thumbs: Map<String, Thumb> = emptyMap(),
    val localFiles: Map<String, Boolean> = emptyMap(),
    val username: String = "",
    val showCreateFolderDialog: Boolean = false,
    val showUploadDialog: Boolean = false,
    val sortType: FileSortType = FileSortType.NAME_ASC,
    val viewMode: FilesViewMode = FilesViewMode.ROWS,
    val domainFolders: List<WebDavItem> = emptyList()
)
