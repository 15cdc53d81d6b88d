/*
 * Wraps a PullToRefreshGridContent in a pull-to-refresh box that fills the padded area. Everything
 * the grid needs comes in through the constructor, so the composable invoke takes only padding.
 * The same values are passed on to the grid, whose content is drawn inside the box. The refresh
 * indicator follows state.isLoading, and a pull gesture runs a ClearSelectionAndRefresh built from
 * onRefresh and the shared selection.
 */
package lv.inbox.v2.webdav.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import kotlinx.datetime.Instant
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.viewmodel.BrowserState

@OptIn(ExperimentalMaterial3Api::class)
internal class PullToRefreshContent(
    private val state: BrowserState,
    private val selectedFiles: MutableState<Set<WebDavItem>>,
    private val onRefresh: () -> Unit,
    private val navController: NavController,
    private val themeMode: String,
    private val items: List<WebDavItem>,
    private val context: Context,
    private val showSortBottomSheet: MutableState<Boolean>,
    private val showViewModeBottomSheet: MutableState<Boolean>,
    private val onSearchChange: (String) -> Unit,
    private val handleOpenFolder: (WebDavItem) -> Unit,
    private val onOpenFile: (WebDavItem) -> Unit,
    private val onDownload: (WebDavItem) -> Unit,
    private val isTrashFolder: Boolean,
    private val bogusLastModified: Instant,
    private val onCancelDownload: (String) -> Unit
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // Keying remember on selectedFiles and onRefresh keeps one refresh callback across
        // recompositions, such as those caused by each isLoading change, and builds a new one only
        // when either key changes.
        PullToRefreshBox(
            isRefreshing = state.isLoading,
            onRefresh = remember(selectedFiles, onRefresh) { ClearSelectionAndRefresh(onRefresh, selectedFiles) },
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // The grid also gets the raw onRefresh and is built anew on every recomposition;
            // content(this) draws it in the box's scope.
            PullToRefreshGridContent(
                state,
                navController,
                themeMode,
                selectedFiles,
                items,
                context,
                showSortBottomSheet,
                showViewModeBottomSheet,
                onRefresh,
                onSearchChange,
                handleOpenFolder,
                onOpenFile,
                onDownload,
                isTrashFolder,
                bogusLastModified,
                onCancelDownload
            ).content(this)
        }
    }
}
