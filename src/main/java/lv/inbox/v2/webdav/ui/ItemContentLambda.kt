/*
 * Supplies the composable that draws the item at a lazy-grid index. It looks up the item's
 * thumbnail and local-file flag in BrowserState by path and passes them, with the selection set
 * and the callbacks, to FileGridCell or ItemRow. The content property is built once per instance
 * and captures the constructor values, so a different items list or mode needs a new instance.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.datetime.Instant
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.viewmodel.BrowserState

// Renders one browser entry, as a grid cell or as a list row.
internal class ItemContentLambda(
    private val items: List<WebDavItem>,
    private val state: BrowserState,
    private val isGrid: Boolean,
    private val handleOpenFolder: (WebDavItem) -> Unit,
    private val onOpenFile: (WebDavItem) -> Unit,
    private val onDownload: (WebDavItem) -> Unit,
    private val isTrashFolder: Boolean,
    private val bogusLastModified: Instant,
    private val onCancelDownload: (String) -> Unit,
    private val selectedFiles: MutableState<Set<WebDavItem>>,
) {
    /**
     * The index must fall within items. The grid only passes indices below the count taken from
     * this same list. A path missing from localFiles reads as not local, because only a stored
     * true counts.
     */
    val content: @Composable LazyGridItemScope.(Int) -> Unit = { index ->
        val item = items[index]
        val thumb = state.thumbs[item.path]
        val localFile = state.localFiles[item.path] == true
        val onToggle = ToggleSelectionAction(item, selectedFiles)
        if (isGrid) {
            // Reading selectedFiles.value here makes the cell recompose when the selection
            // changes. Selection mode is on while at least one item is selected. Grid cells get no
            // download progress, cancel callback or bogusLastModified.
            FileGridCell(
                item = item,
                thumb = thumb,
                localFile = localFile,
                isSelected = selectedFiles.value.contains(item),
                isSelectionMode = selectedFiles.value.isNotEmpty(),
                onOpenFolder = handleOpenFolder,
                onOpenFile = onOpenFile,
                onDownload = onDownload,
                onToggleSelect = onToggle,
                allowTrash = isTrashFolder,
            )
        } else {
            // Only the list row receives the per-path download progress and the cancel callback.
            // Progress is null for paths with no entry in downloadProgress.
            ItemRow(
                item = item,
                thumb = thumb,
                localFile = localFile,
                progress = state.downloadProgress[item.path],
                isSelected = selectedFiles.value.contains(item),
                isSelectionMode = selectedFiles.value.isNotEmpty(),
                bogusLastModified = bogusLastModified,
                onOpenFolder = handleOpenFolder,
                onOpenFile = onOpenFile,
                onDownload = onDownload,
                onCancelDownload = onCancelDownload,
                onToggleSelect = onToggle,
                allowTrash = isTrashFolder,
            )
        }
    }
}
