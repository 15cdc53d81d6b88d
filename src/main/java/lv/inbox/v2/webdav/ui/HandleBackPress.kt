/*
 * Decides what one back press does in the WebDAV browser. The checks run in a fixed priority
 * order, and only the first match is acted on. Navigation callbacks run only after every drawer,
 * sheet, selection and dialog check has failed.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.viewmodel.BrowserState

// Closes the topmost open overlay; only when none is open does it navigate back.
internal suspend fun handleBackPress(
    drawerState: DrawerState,
    state: BrowserState,
    onDismissCreateFolder: () -> Unit,
    isRootFolder: Boolean,
    onBack: () -> Unit,
    handleNavigateBack: () -> Unit,
    moreSheetItem: MutableState<WebDavItem?>,
    showRenameFolderSheet: MutableState<Boolean>,
    selectedFolder: MutableState<WebDavItem?>,
    showRenameFileSheet: MutableState<Boolean>,
    selectedFile: MutableState<WebDavItem?>,
    selectedFiles: MutableState<Set<WebDavItem>>,
    showBottomSheet: MutableState<Boolean>,
    showSortBottomSheet: MutableState<Boolean>,
    showViewModeBottomSheet: MutableState<Boolean>,
    showFolderSelectionSheet: MutableState<Boolean>,
) {
    // Order matters here. For example, with files selected and the sort sheet open, one press
    // clears only the selection, and a second press closes the sheet.
    when {
        // DrawerState.close() is a suspending animation call, which is why this function must be
        // suspend.
        drawerState.isOpen -> drawerState.close()
        moreSheetItem.value != null -> moreSheetItem.value = null
        // Closing a rename sheet also clears its target item, so the selection does not outlive
        // the sheet.
        showRenameFolderSheet.value -> {
            showRenameFolderSheet.value = false
            selectedFolder.value = null
        }
        showRenameFileSheet.value -> {
            showRenameFileSheet.value = false
            selectedFile.value = null
        }
        selectedFiles.value.isNotEmpty() -> selectedFiles.value = emptySet()
        showBottomSheet.value -> showBottomSheet.value = false
        showSortBottomSheet.value -> showSortBottomSheet.value = false
        showViewModeBottomSheet.value -> showViewModeBottomSheet.value = false
        showFolderSelectionSheet.value -> showFolderSelectionSheet.value = false
        state.showCreateFolderDialog -> onDismissCreateFolder()
        // At the root folder the press goes to onBack. Otherwise handleNavigateBack is called.
        isRootFolder -> onBack()
        else -> handleNavigateBack()
    }
}
