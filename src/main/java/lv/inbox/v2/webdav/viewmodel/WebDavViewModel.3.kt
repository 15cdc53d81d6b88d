package lv.inbox.v2.webdav.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.network.WebDavClient

@HiltViewModel
class WebDavViewModel @Inject constructor(
    private val client: WebDavClient,
) : ViewModel() {

    private val _state = MutableStateFlow(BrowserState())

    private suspend fun moveFolderRecursively(folder: WebDavItem, destinationFolder: WebDavItem) {
        val folderName = folder.filename
        val destinationPathWithSlash = if (destinationFolder.path.endsWith("/")) destinationFolder.path else destinationFolder.path + "/"
        // For example, destination "/a/b" and folder "c" give "/a/b/c/". Both paths end in a slash
        // so the prefix test below matches only whole path segments.
        val newFolderPath = destinationPathWithSlash + folderName + "/"

        // Get the original folder path and ensure it ends with a slash for exact comparison
        val originalFolderPath = if (folder.path.endsWith("/")) folder.path else folder.path + "/"

        // Check if trying to move a folder into itself or its subfolder (by exact path)
        if (newFolderPath.startsWith(originalFolderPath)) {
            // For example, moving "/a/" into "/a/b" gives "/a/b/a/", which starts with "/a/" and
            // is rejected before anything is created.
            throw IllegalArgumentException("Cannot move folder into itself")
        }

        // Create the folder at destination
        client.createFolder(newFolderPath)

        // List all contents of the original folder, excluding the original folder itself
        val allItems = client.listFiles(folder.path).filter {
            // Exclude the original folder itself (comparing paths)
            val itemPath = if (it.path.endsWith("/")) it.path else it.path + "/"
            itemPath != originalFolderPath
        }

        // Track how many items were actually moved; items already at the destination are skipped
        var movedItems = 0

        // Move each item in the folder
        for (item in allItems) {
            if (item.isDirectory) {
                // Check if subfolder already exists at destination
                val subfolderDestPath = newFolderPath + item.filename + "/"
                // A subfolder already at the destination is skipped as a whole, so its contents
                // are not merged.
                if (!client.checkFileExists(subfolderDestPath)) {
                    // For subfolders, we need to recursively move them
                    val subfolderItem = item
                    // The recursive call reads only the path of this item, so the empty filename
                    // and null fields are never used.
                    val destinationFolderItem = WebDavItem(
                        filename = "",
                        isDirectory = true,
                        path = newFolderPath,
                        size = null,
                        mimeType = null,
                        lastModified = item.lastModified,
                        creationDate = item.creationDate,
                        isFavorite = null,
                        permissions = null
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
            client.deleteFile(folder.path)
        }
    }

    suspend fun getAllFolders(): List<WebDavItem> {
        return try {
            // toMutableList returns a new list, so caller changes never reach the state.
            _state.value.domainFolders.toMutableList()
        } catch (e: Exception) {
            // If there's an error, return empty list
            emptyList()
        }
    }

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

    suspend fun getFolderContents(folder: WebDavItem): List<WebDavItem> {
        return try {
            // Listing and self-exclusion both use the normalized path, so the folder's own entry
            // is compared in the form the listing returns.
            val normalizedFolder = normalizeFolderForActiveAccount(folder)
            val contents = client.listFiles(normalizedFolder.path)
            return contents.filter { it.path != normalizedFolder.path } // Exclude the folder itself
        } catch (e: Exception) {
            // If there's an error, return empty list
            emptyList()
        }
    }

    /**
     * Returns null both for directories and for any failure, so callers cannot tell the two apart.
     */
    suspend fun prepareFileForCompose(item: WebDavItem): ComposeRequest? {
        if (item.isDirectory) return null
        return try {
            val link = client.enableShare(item.path)
            // Runs only after enableShare returns, so a failed share never marks the item as
            // shared.
            setItemShared(item.path, true)
            ComposeRequest.Link(link, item.filename)
        } catch (e: Exception) {
            Log.e("WebDavViewModel", "Error staging cloud file for attachment", e)
            null
        }
    }

}
