package lv.inbox.v2.webdav.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.network.WebDavClient

@HiltViewModel
class WebDavViewModel @Inject constructor(
    private val accountManager: AccountManager,
    private val webSocketClient: lv.inbox.v2.webdav.network.ImapWebSocketClientV2,
    private val logoutManager: lv.inbox.v2.core.LogoutManager,
    private val passwordRepository: lv.inbox.v2.shared.password.PasswordRepository,
    private val mailDatabase: lv.inbox.v2.shared.data.MailDatabase,
    private val context: android.content.Context,
) : ViewModel() {
    private enum class FolderContentsSource {
        FIREBASE_STATUS,
        FIREBASE_ENUM,
        WEBDAV_PROPFIND,
    }

    private val _state = MutableStateFlow(BrowserState())

    private val client: WebDavClient

    private val rootItem = WebDavItem(
        name = "Angar",
        isDirectory = true,
        path = "/",
        isUnseen = false,
        lastModified = kotlinx.datetime.Clock.System.now(),
    )

    private var searchJob: Job? = null

    fun setUsername(username: String) {
        val currentFolder = _state.value.currentFolder
        val normalizedCurrent = normalizeFolderForUsername(currentFolder, username)
        _state.value = _state.value.copy(
            currentFolder = normalizedCurrent,
            items = if (normalizedCurrent.path == currentFolder.path) _state.value.items else emptyList(),
            filteredItems = emptyList(),
            error = null,
            username = username,
        )
    }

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

    fun queryWebDavRoot() {
        viewModelScope.launch {
            try {
                val listedItems = client.listFiles("/")
                listedItems.forEachIndexed { index, item ->
                    val type = if (item.isDirectory) "[DIR]" else "[FILE]"
                    val name = item.name
                    val path = item.path
                }
                val filtered = listedItems.filter { it.isDirectory && it.name.isNotBlank() }
                _state.value = _state.value.copy(domainFolders = filtered)
            } catch (e: Exception) {
                android.util.Log.e("WebDavViewModel", "queryWebDavRoot: Error querying root: ${e.message}", e)
            }
        }
    }

    fun openDomainFolder(domainFolder: WebDavItem) {
        if (!domainFolder.isDirectory) return
        refresh(domainFolder)
    }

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

    fun openParent() {
        val current = _state.value.currentFolder
        val activeUsername = currentActiveUsername()
        val currentUsername = if (activeUsername.isNotBlank()) activeUsername else _state.value.username
        val userRoot = "/$currentUsername/"
        if (current.path == userRoot || current.path == rootItem.path) return

        val parentPath =
            current.path
                .trimEnd('/')
                .substringBeforeLast('/', missingDelimiterValue = userRoot.trimEnd('/'))
        val finalParentPath =
            if (parentPath.isEmpty() || parentPath == "/") {
                userRoot
            } else {
                "$parentPath/"
            }

        refresh(
            WebDavItem(
                finalParentPath.substringAfterLast('/'),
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

    fun updateSearch(text: String) {
        _state.value = _state.value.copy(searchText = text)
        searchJob?.cancel()
        searchJob =
            viewModelScope.launch {
                delay(300)
                performLocalSearch(text)
            }
    }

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
                    performLocalSearch(_state.value.searchText)
                }
            } catch (e: Exception) {
                emitError(e)
            }
        }
    }

    fun moveFile(
        item: WebDavItem,
        destinationFolder: WebDavItem,
        onFinished: (Boolean) -> Unit = {},
    ) {
        viewModelScope.launch {
            _state.value = _state.value.copy(error = null)
            try {
                val didMove =
                    if (item.isDirectory) {
                        val folderDestPath =
                            destinationFolder.path
                                .let { if (it.endsWith("/")) it else "$it/" }
                                .plus("${item.filename}/")

                        // For folders, check if it already exists at destination before moving
                        val exists = client.checkFileExists(folderDestPath)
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

                if (didMove) {
                    val newItems = _state.value.items.filterNot { it.path == item.path }
                    _state.value = _state.value.copy(items = newItems)
                    if (_state.value.searchText.isNotEmpty()) {
                        performLocalSearch(_state.value.searchText)
                    }
                }
                onFinished(true)
            } catch (e: Exception) {
                emitError(e)
                onFinished(false)
            }
        }
    }

}
