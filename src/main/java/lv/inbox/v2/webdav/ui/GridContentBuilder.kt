/*
 * Fills a lazy grid with the browser's rows in a fixed order: a sort row, an optional progress
 * row, an optional error message, a search field, and then either an empty-folder row or one cell
 * per item. The class is itself a function of LazyGridScope, so it can be passed straight as a
 * grid's content. Each call re-reads the BrowserState flags and the error message. Keys, content
 * types and cells for the items are handed to ItemKeyLambda, ItemContentTypeLambda and
 * ItemContentLambda, all built over the same items list.
 */
package lv.inbox.v2.webdav.ui

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.viewmodel.BrowserState

/**
 * Builds the LazyGridScope items for the file browser's list/grid body.
 */
internal class GridContentBuilder(
    private val state: BrowserState,
    private val items: List<WebDavItem>,
    private val context: Context,
    private val isGrid: Boolean,
    private val showSortBottomSheet: MutableState<Boolean>,
    private val showViewModeBottomSheet: MutableState<Boolean>,
    private val onRefresh: () -> Unit,
    private val onSearchChange: (String) -> Unit,
    private val handleOpenFolder: (WebDavItem) -> Unit,
    private val onOpenFile: (WebDavItem) -> Unit,
    private val onDownload: (WebDavItem) -> Unit,
    private val isTrashFolder: Boolean,
    private val bogusLastModified: kotlinx.datetime.Instant,
    private val onCancelDownload: (String) -> Unit,
    private val selectedFiles: MutableState<Set<WebDavItem>>,
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        scope.item(
            key = "sort_row",
            span = ListItemSpan,
            content = { SortRowContent(state, context, isGrid, showSortBottomSheet, showViewModeBottomSheet)(this) },
        )
        // The progress and error rows are independent of each other, so both can appear at once,
        // and both sit above the search field.
        if (state.isLoading || state.isSearchingServer) {
            scope.item(
                key = "progress",
                span = MessageItemSpan,
                content = BrowserGridRows.progress,
            )
        }
        state.errorMessage?.let { msg ->
            scope.item(
                key = "error",
                span = MessageItemSpan,
                content = { ErrorMessageItem(msg)(this) },
            )
        }
        scope.item(
            key = "search",
            span = SearchItemSpan,
            content = { SearchFieldItem(state, onSearchChange, onRefresh)(this) },
        )
        // An empty list that is not loading shows the empty-folder row. An empty list while
        // loading falls to the else branch with a count of 0, so only the progress row shows.
        if (items.isEmpty() && !state.isLoading) {
            scope.item(
                key = "empty_state",
                span = ListItemSpan,
                content = BrowserGridRows.emptyFolder,
            )
        } else {
            // A null span gives each item one cell. In a three-column grid three items share a
            // row, and with one column each item takes a whole row. The count, keys, content types
            // and cells all index into the same items list, so they stay aligned.
            scope.items(
                count = items.size,
                key = ItemKeyLambda(ItemPathKey, items),
                span = null,
                contentType = ItemContentTypeLambda(NullContentType, items),
                itemContent = ItemContentLambda(
                    items = items,
                    state = state,
                    isGrid = isGrid,
                    handleOpenFolder = handleOpenFolder,
                    onOpenFile = onOpenFile,
                    onDownload = onDownload,
                    isTrashFolder = isTrashFolder,
                    bogusLastModified = bogusLastModified,
                    onCancelDownload = onCancelDownload,
                    selectedFiles = selectedFiles,
                ).content,
            )
        }
    }
}
