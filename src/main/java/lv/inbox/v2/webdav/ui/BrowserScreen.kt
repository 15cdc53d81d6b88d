/*
 * Lays out the Files tab. BrowserScreen collects the view model state and keeps screen-only state
 * (the selection, which sheet is open, what is being renamed) in local states. It hands these to
 * the drawer, scaffold, grid and sheets, which flip them. Actions go to view model methods. The
 * view model's message and compose-request flows feed the snackbar and navigation.
 * selectionActions builds the selection bar from the same selection.
 */
package lv.inbox.v2.webdav.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import lv.inbox.mailapp.R
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.navigation.UploadIcon
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.viewmodel.WebDavViewModel

/** The grid's fixed rows: the progress row and the empty-folder row. */
internal object BrowserGridRows {
    /**
     * Each val in the object holds a single lambda instance, which the grid reuses on every
     * recomposition.
     */
    val progress: @Composable LazyGridItemScope.() -> Unit = {
        Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    }
    val emptyFolder: @Composable LazyGridItemScope.() -> Unit = {
        Text(
            stringResource(R.string.webdav_empty_folder),
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The Files tab: the user's home folder on the WebDAV server, with its drawer of root folders,
 * the grid or list, the selection bar, the item sheet and the sheets and dialogs they open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrowserScreen(
    viewModel: WebDavViewModel,
    onBack: () -> Unit,
    navController: NavController?,
    themeMode: String?,
    accountManager: AccountManagerSingleton,
) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Falls back to a controller created in this composition when the caller passes none.
    val nav = navController ?: rememberNavController()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val snackbarHostState = remember { SnackbarHostState() }
    // Only the selection survives recreation. It is restored by matching the saved paths against
    // the view model's current items, so items no longer listed are dropped.
    val selectedFiles: MutableState<Set<WebDavItem>> = rememberSaveable(
        saver = Saver(
            save = { SelectedFilesSaveLambda(this, it.value) },
            restore = { paths -> mutableStateOf(viewModel.state.value.items.filter { it.path in paths }.toSet()) },
        ),
        init = SelectedFilesInitialState,
    )
    // The remaining flags use plain remember, so an open sheet or pending rename is lost when the
    // activity is recreated.
    val moreSheetItem = remember { mutableStateOf<WebDavItem?>(null) }
    val showRenameFolderSheet = remember { mutableStateOf(false) }
    val selectedFolder = remember { mutableStateOf<WebDavItem?>(null) }
    val showRenameFileSheet = remember { mutableStateOf(false) }
    val selectedFile = remember { mutableStateOf<WebDavItem?>(null) }
    val showBottomSheet = remember { mutableStateOf(false) }
    val showSortBottomSheet = remember { mutableStateOf(false) }
    val showViewModeBottomSheet = remember { mutableStateOf(false) }
    val showFolderSelectionSheet = remember { mutableStateOf(false) }
    val showUploadProgressSheet = remember { mutableStateOf(false) }
    val itemActionsSheetState = rememberModalBottomSheetState()

    // The user's home folder path, e.g. "/name@domain/" for that account.
    val homePath = "/${state.username}/"
    // Both the home folder and the server root count as the top, which decides what back does and
    // what the top bar shows.
    val isRootFolder = state.currentFolder.path == homePath || state.currentFolder.path == "/"
    val handleNavigateBack: () -> Unit = {
        selectedFiles.value = emptySet()
        viewModel.openParent()
    }
    // Search results replace the folder only from two characters on: "a" still lists the folder,
    // "ab" shows the results.
    val items = if (state.searchText.length >= 2) state.searchResults else state.items
    // Recomputed only when the item list changes. When no date is detected, Instant.DISTANT_PAST
    // is passed so the value is never null.
    val bogusLastModified = remember(state.items) { viewModel.detectBogusLastModified(state.items) ?: Instant.DISTANT_PAST }
    // Downloads started from this screen ignore the completion callback.
    val onDownload: (WebDavItem) -> Unit = { viewModel.download(it) {} }

    // Runs once per entry into the composition. On a fresh start at "/" with an active account, it
    // opens that user's folder. Otherwise it refreshes the folder already open. The root query
    // runs in both cases.
    LaunchedEffect(Unit) {
        val username = accountManager.getActiveAccountOrNull()?.name
        if (username != null && state.currentFolder.path == "/") {
            viewModel.setUsername(username)
            viewModel.openUserFolder(username)
        } else {
            viewModel.refresh()
        }
        viewModel.queryWebDavRoot()
    }
    // Both collectors run for as long as the screen is composed.
    LaunchedEffect(Unit) { viewModel.messages.collect(SnackbarMessageCollector(snackbarHostState)) }
    LaunchedEffect(Unit) { viewModel.composeRequests.collect(ComposeRequestCollector(nav)) }
    // Keyed on the message, so each new error shows once. The same text set twice in a row is not
    // shown again.
    LaunchedEffect(state.errorMessage) { state.errorMessage?.let { snackbarHostState.showSnackbar(it) } }

    // Always enabled, so the screen handles back itself. handleBackPress gets every sheet flag,
    // the selection, the root test and both exits, and runs in a coroutine.
    BackHandler {
        scope.launch {
            handleBackPress(
                drawerState, state, viewModel::hideCreateFolderDialog, isRootFolder, onBack, handleNavigateBack,
                moreSheetItem, showRenameFolderSheet, selectedFolder, showRenameFileSheet, selectedFile, selectedFiles,
                showBottomSheet, showSortBottomSheet, showViewModeBottomSheet, showFolderSelectionSheet,
            )
        }
    }

    // A cancelled pick gives null and nothing is uploaded. An unknown MIME type is sent as
    // application/octet-stream.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) viewModel.uploadFileFromUri(uri, context.contentResolver.getType(uri) ?: "application/octet-stream")
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                // Remembered per drawer state, so the handler is not rebuilt on each
                // recomposition.
                val onFolderSelected = remember(drawerState) { FolderSelectedHandler(scope, drawerState, viewModel::openDomainFolder) }
                // One drawer row per root folder from the state, then the feedback row.
                state.domainFolders.forEach { folder ->
                    Text(folder.filename, Modifier.fillMaxWidth().clickable { onFolderSelected(folder) }.padding(16.dp))
                }
                Text(
                    stringResource(R.string.webdav_feedback),
                    Modifier.fillMaxWidth().clickable(onClick = OpenFeedbackSettings(scope, navController, drawerState)).padding(16.dp),
                )
            }
        },
    ) {
        // The bottom navigation-bar inset, passed to the snackbar host.
        val navBarInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        // As the Files tab (with a navController and a theme) the app's floating bottom bar takes the
        // bottom 72 dp above the inset, as for the snackbar: the add button and the selection bar sit above it.
        val appBarRoom = if (navController != null && themeMode != null) 72.dp else 0.dp
        Scaffold(
            topBar = { BrowserTopAppBarContent(isRootFolder, state, selectedFiles, handleNavigateBack, scope, drawerState)() },
            snackbarHost = { BrowserSnackbarContent(snackbarHostState, navBarInset)() },
            floatingActionButton = {
                if (selectedFiles.value.isEmpty()) {
                    Column(Modifier.padding(bottom = appBarRoom), Arrangement.spacedBy(12.dp), Alignment.End) {
                        if (state.uploadStates.isNotEmpty()) {
                            // The upload-progress button appears only while there are upload rows.
                            FloatingActionButton(onClick = ShowUploadProgressSheetAction(showUploadProgressSheet)) { UploadIcon() }
                        }
                        FloatingActionButton(onClick = ShowBottomSheetAction(showBottomSheet)) {
                            Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.webdav_new_folder))
                        }
                    }
                }
            },
        ) { padding ->
            Box(Modifier.fillMaxSize()) {
                // PullToRefreshContent returns content that takes the scaffold padding. Opening a
                // folder clears the selection first, so no selection carries into another folder.
                PullToRefreshContent(
                    state = state,
                    selectedFiles = selectedFiles,
                    onRefresh = { viewModel.refresh() },
                    navController = nav,
                    themeMode = themeMode ?: "default",
                    items = items,
                    context = context,
                    showSortBottomSheet = showSortBottomSheet,
                    showViewModeBottomSheet = showViewModeBottomSheet,
                    onSearchChange = viewModel::updateSearch,
                    handleOpenFolder = { selectedFiles.value = emptySet(); viewModel.openFolder(it) },
                    onOpenFile = viewModel::openFile,
                    onDownload = onDownload,
                    isTrashFolder = state.currentFolder.filename == "Trash",
                    bogusLastModified = bogusLastModified,
                    onCancelDownload = viewModel::cancelDownload,
                )(padding)
                if (selectedFiles.value.isNotEmpty()) {
                    // Sits at the bottom of the box, lifted by the same appBarRoom as the buttons.
                    FileActionsMenuBar(
                        actions = selectionActions(viewModel, selectedFiles, moreSheetItem, showFolderSelectionSheet, onDownload),
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = appBarRoom),
                        themeMode = themeMode ?: "default",
                    )
                }
            }
        }
    }

    // The item sheet is open whenever an item is set; clearing moreSheetItem closes it. Folders
    // get no size line, and a file without contentLength shows the size of 0 bytes.
    moreSheetItem.value?.let { item ->
        FileItemActionsBottomSheet(
            item = item,
            metaText = if (item.isDirectory) null else WebDavViewModel.readableFileSize(item.contentLength ?: 0L),
            sheetState = itemActionsSheetState,
            showShare = true,
            isShared = item.isShared,
            showCopyLink = true,
            showSendViaEmail = true,
            showDownload = !item.isDirectory,
            showRename = true,
            showMove = true,
            onDismiss = DismissSheetAction(scope, itemActionsSheetState, moreSheetItem),
            onShare = ShareLinkAction(viewModel::shareFileLink, item, selectedFiles),
            onStopShare = StopShareAction(viewModel::stopShare, item, selectedFiles),
            onCopyLink = CopyLinkAction(viewModel::copyLink, item, selectedFiles),
            onSendViaEmail = SendViaEmailAction(viewModel::sendViaEmail, item, selectedFiles),
            onDownload = DownloadAction(onDownload, item, selectedFiles),
            onRename = RenameAction(item, selectedFolder, showRenameFolderSheet, selectedFile, showRenameFileSheet),
            onMove = MoveAction(item, selectedFiles, showFolderSelectionSheet),
            onDelete = DeleteAction(viewModel::delete, item, selectedFiles),
        )
    }
    if (showSortBottomSheet.value) {
        // Each sheet closes by resetting its own flag from its dismiss callback.
        SortBottomSheet(state.sortType, viewModel::setSortType) { showSortBottomSheet.value = false }
    }
    if (showViewModeBottomSheet.value) {
        ViewModeBottomSheet(state.viewMode, viewModel::setViewMode) { showViewModeBottomSheet.value = false }
    }
    if (showBottomSheet.value) {
        AddBottomSheet(viewModel::showCreateFolderDialog, { pickFile.launch("*/*") }) { showBottomSheet.value = false }
    }
    if (state.showCreateFolderDialog) {
        CreateFolderDialog(viewModel::createFolder, viewModel::hideCreateFolderDialog)
    }
    val folderToRename = selectedFolder.value
    // Needs both the flag and a folder. Confirming hides the sheet but keeps the folder;
    // dismissing clears both.
    if (showRenameFolderSheet.value && folderToRename != null) {
        RenameBottomSheet(folderToRename, { viewModel.renameFolder(folderToRename, it); showRenameFolderSheet.value = false }) {
            showRenameFolderSheet.value = false
            selectedFolder.value = null
        }
    }
    val fileToRename = selectedFile.value
    // The same rules as the folder rename, for files.
    if (showRenameFileSheet.value && fileToRename != null) {
        RenameBottomSheet(fileToRename, { viewModel.renameFile(fileToRename, it); showRenameFileSheet.value = false }) {
            showRenameFileSheet.value = false
            selectedFile.value = null
        }
    }
    if (showFolderSelectionSheet.value) {
        // The picker's root is a WebDavItem built for the home folder. Its date is copied from the
        // open folder, and the other fields are null.
        FolderSelectionBottomSheet(
            root = WebDavItem(state.username, true, homePath, null, null, state.currentFolder.lastModified, null, null, null),
            loadSubfolders = viewModel::getSubfolders,
            onSelect = { destination ->
                selectedFiles.value.forEach { viewModel.moveFile(it, destination) }
                selectedFiles.value = emptySet()
            },
        ) { showFolderSelectionSheet.value = false }
    }
    // Needs open uploads as well as the flag, so the sheet closes by itself once clearing leaves
    // no rows.
    if (showUploadProgressSheet.value && state.uploadStates.isNotEmpty()) {
        UploadProgressBottomSheet(
            sheetState = rememberModalBottomSheetState(),
            items = state.uploadStates,
            onRetry = viewModel::retryUpload,
            onCancel = viewModel::cancelUpload,
            onClearCompleted = viewModel::clearCompletedUploads,
            onCancelAll = viewModel::cancelAllUploads,
            onDismiss = { showUploadProgressSheet.value = false },
            onOverwrite = viewModel::overwriteFile,
        )
    }
}

/** The selection bar: every action for one selected item, download, move and delete for several. */
@Composable
private fun selectionActions(
    viewModel: WebDavViewModel,
    selectedFiles: MutableState<Set<WebDavItem>>,
    moreSheetItem: MutableState<WebDavItem?>,
    showFolderSelectionSheet: MutableState<Boolean>,
    onDownload: (WebDavItem) -> Unit,
): List<FileAction> {
    // firstOrNull is the single item when exactly one is selected; for several it only decides the
    // path below.
    val first = selectedFiles.value.firstOrNull()
    val download = FileAction(WebDavIcons.BAR_DOWNLOAD, stringResource(R.string.download_attachment), DownloadSelectedAction(selectedFiles, onDownload))
    val move = FileAction(WebDavIcons.BAR_MOVE, stringResource(R.string.move_to_folder), ShowFolderSelectionAction(showFolderSelectionSheet))
    val delete = FileAction(WebDavIcons.BAR_DELETE, stringResource(R.string.delete), DeleteSelectedAction(selectedFiles, viewModel::delete))
    // For zero or several items the bar has only download, move and delete. The null test also
    // covers an empty set.
    if (selectedFiles.value.size != 1 || first == null) return listOf(download, move, delete)
    // Share becomes stop-share for an item that is already shared.
    val share = if (first.isShared) {
        FileAction(WebDavIcons.BAR_STOP, stringResource(R.string.webdav_stop_share), StopShareAction(first, viewModel::stopShare, selectedFiles))
    } else {
        FileAction(WebDavIcons.BAR_SHARE, stringResource(R.string.webdav_share_file), ShareLinkAction(first, viewModel::shareFileLink, selectedFiles))
    }
    // listOfNotNull drops download for a folder. One selected folder gives six buttons: share,
    // email, copy link, move, delete and more.
    return listOfNotNull(
        download.takeIf { !first.isDirectory },
        share,
        FileAction(WebDavIcons.BAR_EMAIL, stringResource(R.string.webdav_send_via_email), SendViaEmailAction(first, viewModel::sendViaEmail, selectedFiles)),
        FileAction(WebDavIcons.BAR_COPY, stringResource(R.string.copy_link), CopyLinkAction(first, viewModel::copyLink, selectedFiles)),
        move,
        delete,
        FileAction(WebDavIcons.BAR_MORE, stringResource(R.string.webdav_more), ShowMoreSheetAction(first, moreSheetItem)),
    )
}
