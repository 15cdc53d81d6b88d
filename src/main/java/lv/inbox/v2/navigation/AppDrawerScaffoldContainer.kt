/*
 * Builds the app's outer frame: a modal folder drawer around a Scaffold whose body comes from
 * AppDrawerScaffoldBody, plus a sign-out confirmation dialog. AppDrawerScaffoldContainer gets
 * activity-scoped view models and remembers every UI flag as a MutableState. It reads the current
 * route from the navigation back stack and hands all of this to AppDrawerScaffoldBody, whose
 * result the Scaffold calls with its inner padding. The accountSwitched flag is shared with
 * LogOutDialog, and the container reacts when it turns true.
 */
package lv.inbox.v2.navigation

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import kotlinx.coroutines.launch
import lv.inbox.mailapp.R
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.folderlist.data.FolderViewModel
import lv.inbox.v2.folderlist.model.Folder
import lv.inbox.v2.labels.data.server.LabelsViewModel
import lv.inbox.v2.login.AuthenticationViewModel
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.messagelist.ui.screens.UndoableDeletion
import lv.inbox.v2.prefs.PrefsViewModel
import lv.inbox.v2.settings.SettingsViewModel
import lv.inbox.v2.settings.ui.GENERAL_SETTING_ROUTE
import lv.inbox.v2.userdata.data.UserDataViewModel
import lv.inbox.v2.webdav.data.UploadStatus
import lv.inbox.v2.webdav.viewmodel.WebDavViewModel

/**
 * Routes checked with `in` against the current route; a null route is never a member, so screens
 * without a destination count as non-primary.
 */
private val primaryBottomBarRoutes = setOf(
    Screen.HomeListScreen.route,
    Screen.NewsScreen.route,
    Screen.FilesScreen.route,
)

/**
 * The app's frame: the folder drawer and a Scaffold whose content is [content] (the navigation
 * host) with every bar, sheet and dialog around it (AppDrawerScaffoldBody). The flags
 * live here and are shared with that content.
 */
@Composable
fun AppDrawerScaffoldContainer(
    navController: NavHostController,
    themeMode: String,
    permissionViewModel: PermissionViewModel,
    settingsViewModel: SettingsViewModel,
    envelopeViewModel: EnvelopeListViewModel,
    drawerState: DrawerState,
    webDavViewModel: WebDavViewModel,
    content: @Composable (Modifier, () -> Unit) -> Unit,
) {
    val context = LocalContext.current
    // Requires that this composable is hosted with a ComponentActivity as its LocalContext; any
    // other context makes this cast throw.
    val activity = context as ComponentActivity
    // Passing the activity as owner ties these view models to the activity, so every caller that
    // also uses the activity as owner gets the same instances.
    val authenticationViewModel: AuthenticationViewModel = hiltViewModel(activity)
    val userQuotaViewModel: PrefsViewModel = hiltViewModel(activity)
    val folderViewModel: FolderViewModel = hiltViewModel(activity)
    val userDataViewModel: UserDataViewModel = hiltViewModel(activity)
    val labelsViewModel: LabelsViewModel = hiltViewModel(activity)

    // These flags are remembered here rather than in the body, so each MutableState object lives
    // across recompositions and is shared by reference with AppDrawerScaffoldBody.
    val showProfileBottomSheet = remember { mutableStateOf(false) }
    val overQuotaDismissed = remember { mutableStateOf(false) }
    val showSubscriptionDialog = remember { mutableStateOf(false) }
    val showCamera = remember { mutableStateOf(false) }
    val showLogOutDialog = remember { mutableStateOf(false) }
    val moveToSheetStateShow = remember { mutableStateOf(false) }
    val markAsSheetStateShow = remember { mutableStateOf(false) }
    val bulkDeleteSnackbarJobHolder = remember { BulkDeleteSnackbarJobHolder() }
    val undoableBulkDeletions = remember { mutableStateOf<List<UndoableDeletion>>(emptyList()) }
    val bulkDeleteSnackbarActive = remember { mutableStateOf(false) }
    val showUploadProgressSheet = remember { mutableStateOf(false) }
    val accountSwitched = remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()

    // Collecting the back stack entry as state recomposes this function on every navigation, which
    // keeps currentRoute and the two route flags current.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    val isPrimaryBottomBarRoute = currentRoute in primaryBottomBarRoutes
    // True for the first composition on a primary route reached from a route without the bar.
    var lastRoute by remember { mutableStateOf<String?>(null) }
    // Example: lastRoute is a non-primary route and currentRoute is HomeListScreen's, so this is
    // true; going from NewsScreen to FilesScreen gives false because lastRoute is in the set. With
    // the initial null, the very first primary route also counts as entering.
    val isEnteringPrimaryBottomBarRoute = isPrimaryBottomBarRoute && lastRoute != currentRoute &&
        lastRoute !in primaryBottomBarRoutes
    // SideEffect runs only after this composition succeeds, so the check above still saw the
    // previous route. Writing lastRoute, which was read during composition, schedules another
    // recomposition in which the flag turns false.
    SideEffect { lastRoute = currentRoute }

    val envelopeListState = envelopeViewModel.envelopeListState.collectAsState()
    val labelListState = labelsViewModel.labelsListState.collectAsState()
    val webDavState = webDavViewModel.state.collectAsState()
    val selectedFolderForSync = folderViewModel.activeFolder.collectAsState()
    val activeAccountName = authenticationViewModel.account?.name
    // An upload with a null accountName counts for every account. Example: one PENDING upload with
    // no account and one UPLOADING upload for another account gives true because of the first;
    // DONE-like states never count.
    val hasActiveUploads = webDavState.value.uploadStates.any { upload ->
        (upload.accountName == null || upload.accountName == activeAccountName) &&
            (upload.status == UploadStatus.PENDING || upload.status == UploadStatus.UPLOADING)
    }

    // showPrimaryBottomBar is fixed to true here. The returned value is called at the Scaffold
    // with innerPadding, so the body lays out inside the Scaffold's insets.
    val scaffoldContent = AppDrawerScaffoldBody(
        content = content,
        envelopeViewModel = envelopeViewModel,
        settingsViewModel = settingsViewModel,
        authenticationViewModel = authenticationViewModel,
        showProfileBottomSheet = showProfileBottomSheet,
        currentRoute = currentRoute,
        context = context,
        userQuotaViewModel = userQuotaViewModel,
        drawerState = drawerState,
        isEuDomain = envelopeViewModel.isEuDomain(context),
        isMailPlusUser = envelopeViewModel.isMailPlusAccount(context),
        overQuotaDismissed = overQuotaDismissed,
        snackbarHostState = snackbarHostState,
        showSubscriptionDialog = showSubscriptionDialog,
        selectedFolderForSync = selectedFolderForSync,
        isPrimaryBottomBarRoute = isPrimaryBottomBarRoute,
        isEnteringPrimaryBottomBarRoute = isEnteringPrimaryBottomBarRoute,
        showPrimaryBottomBar = true,
        hasActiveUploads = hasActiveUploads,
        themeMode = themeMode,
        folderViewModel = folderViewModel,
        userDataViewModel = userDataViewModel,
        showCamera = showCamera,
        showLogOutDialog = showLogOutDialog,
        webDavViewModel = webDavViewModel,
        envelopeListState = envelopeListState,
        navController = navController,
        coroutineScope = coroutineScope,
        moveToSheetStateShow = moveToSheetStateShow,
        markAsSheetStateShow = markAsSheetStateShow,
        bulkDeleteSnackbarJobHolder = bulkDeleteSnackbarJobHolder,
        undoableBulkDeletions = undoableBulkDeletions,
        bulkDeleteSnackbarActive = bulkDeleteSnackbarActive,
        showUploadProgressSheet = showUploadProgressSheet,
        labelListState = labelListState,
        labelsViewModel = labelsViewModel,
        accountSwitched = accountSwitched,
        webDavState = webDavState,
        activeAccountName = activeAccountName,
    )

    // After a sign-out: back to the login when no account is left, else reload for the account
    // that is now active.
    LaunchedEffect(accountSwitched.value) {
        // The flag is cleared first, so a later sign-out can set it to true again, change the key
        // and relaunch this effect.
        if (accountSwitched.value) {
            accountSwitched.value = false
            authenticationViewModel.refreshAccount()
            val active = authenticationViewModel.account
            if (active == null) {
                // popUpTo(0) with inclusive removes the whole back stack, so Back cannot return to
                // screens of the signed-out account.
                navController.navigate(Screen.AuthenticationScreen.route) { popUpTo(0) { inclusive = true } }
            } else {
                // Builds a handler from the view models and the active-folder state, then calls it
                // at once with the account that is now active.
                CommitDeletionsThenReload(
                    envelopeViewModel, context, labelsViewModel, folderViewModel, userQuotaViewModel, selectedFolderForSync
                )(active)
            }
        }
    }

    // While the drawer is closed, swipe gestures are off, so it opens only programmatically; once
    // open, dragging and tapping the scrim can close it.
    ModalNavigationDrawer(
        drawerState = drawerState,
        // Only the mail list has a drawer (its search bar's menu button opens it).
        gesturesEnabled = drawerState.isOpen,
        drawerContent = {
            ModalDrawerSheet(Modifier.testTag("folder_drawer")) {
                // LazyColumn keys must be unique, so two folders with the same fullname would make
                // composition fail; the key also keeps item state attached to its folder when the
                // list reorders.
                val folders = folderViewModel.folderListState.value.folderList
                LazyColumn {
                    items(folders, key = { it.fullname }) { folder ->
                        NavigationDrawerItem(
                            label = { Text(Folder.displayName(folder.fullname, context)) },
                            badge = { if (folder.unseen > 0) Text(folder.unseen.toString()) },
                            selected = folder.fullname == selectedFolderForSync.value,
                            onClick = {
                                folderViewModel.setActiveFolder(folder.fullname)
                                coroutineScope.launch { drawerState.close() }
                            },
                            modifier = Modifier.padding(horizontal = 12.dp).testTag("drawer_folder_${folder.fullname}"),
                        )
                    }
                    // Appended after the folder items, so Settings is always last. Navigation
                    // starts at once while the drawer's close animation runs in the coroutine.
                    item {
                        NavigationDrawerItem(
                            label = { Text(stringResource(R.string.settings_title)) },
                            selected = false,
                            onClick = {
                                coroutineScope.launch { drawerState.close() }
                                navController.navigate(GENERAL_SETTING_ROUTE)
                            },
                            modifier = Modifier.padding(horizontal = 12.dp).testTag("drawer_settings"),
                        )
                    }
                }
            }
        },
    ) {
        // The same SnackbarHostState is also passed to AppDrawerScaffoldBody, so snackbars it
        // shows are drawn by this host.
        Scaffold(snackbarHost = { SnackbarHostContent(snackbarHostState)() }) { innerPadding ->
            scaffoldContent(innerPadding)
        }
    }
}

/** Asks before signing the active account out. */
@Composable
internal fun LogOutDialog(
    showLogOutDialog: MutableState<Boolean>,
    authenticationViewModel: AuthenticationViewModel,
    accountSwitched: MutableState<Boolean>,
) {
    // Keyed on the state object, so the lambda is rebuilt only when a different MutableState is
    // passed. The same lambda serves both the outside-tap/back dismissal and the Cancel button.
    val close = remember(showLogOutDialog) { CloseLogOutDialog(showLogOutDialog) }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton(
                onClick = ConfirmLogOut(authenticationViewModel, accountSwitched, showLogOutDialog),
                modifier = Modifier.testTag("logout_dialog_confirm"),
            ) { Text(stringResource(R.string.sign_out)) }
        },
        dismissButton = {
            TextButton(onClick = close, modifier = Modifier.testTag("logout_dialog_cancel")) {
                Text(stringResource(R.string.cancel))
            }
        },
        title = { Text(stringResource(R.string.sign_out)) },
        text = { Text(stringResource(R.string.logout_dialog_text)) },
    )
}
