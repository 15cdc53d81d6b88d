/*
 * Lays out the browser body as a full-size lazy vertical grid and fills it through a
 * GridContentBuilder. The column count, spacing and padding follow the current view mode and
 * selection. The content lambda is created once per instance, but each composition reads
 * state.viewMode and selectedFiles, so switching mode or selecting a file changes the layout
 * without a new instance. The navController and themeMode fields only affect the bottom padding,
 * and the other fields go unchanged to the builder.
 */
package lv.inbox.v2.webdav.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import lv.inbox.v2.webdav.data.FilesViewMode
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.viewmodel.BrowserState

/**
 * Pull-to-refresh body of the file browser: a lazy grid with three columns in grid
 * mode and one column in list mode.
 */
internal class PullToRefreshGridContent(
    private val state: BrowserState,
    private val navController: NavController?,
    private val themeMode: String?,
    private val selectedFiles: MutableState<Set<WebDavItem>>,
    private val items: List<WebDavItem>,
    private val context: Context,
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
) {
    /**
     * Only FilesViewMode.GRID gives three columns with 8 dp side padding and 8 dp gaps. Every
     * other mode gives one column with no side padding or gaps. The builder receives the same
     * flag, so each item's cell matches the column count.
     */
    val content: @Composable BoxScope.() -> Unit = {
        val grid = state.viewMode == FilesViewMode.GRID
        val columns = if (grid) GridCells.Fixed(3) else GridCells.Fixed(1)
        val horizontalPadding = if (grid) 8.dp else 0.dp
        LazyVerticalGrid(
            columns = columns,
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(if (grid) 8.dp else 0.dp),
            contentPadding = PaddingValues(
                start = horizontalPadding,
                top = 0.dp,
                end = horizontalPadding,
                bottom = when {
                    // Selection is checked first, so with any file selected the bottom padding is
                    // 88 dp even when navController and themeMode are both set.
                    selectedFiles.value.isNotEmpty() -> 88.dp
                    // With no selection, both values must be non-null to get 96 dp. For example, a
                    // null themeMode with a navController present gives 0 dp.
                    navController != null && themeMode != null -> 96.dp
                    else -> 0.dp
                },
            ),
            content = GridContentBuilder(
                state = state,
                items = items,
                context = context,
                isGrid = grid,
                showSortBottomSheet = showSortBottomSheet,
                showViewModeBottomSheet = showViewModeBottomSheet,
                onRefresh = onRefresh,
                onSearchChange = onSearchChange,
                handleOpenFolder = handleOpenFolder,
                onOpenFile = onOpenFile,
                onDownload = onDownload,
                isTrashFolder = isTrashFolder,
                bogusLastModified = bogusLastModified,
                onCancelDownload = onCancelDownload,
                selectedFiles = selectedFiles,
            ),
        )
    }
}
