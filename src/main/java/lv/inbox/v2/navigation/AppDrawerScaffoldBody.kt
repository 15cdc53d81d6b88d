/*
 * Composes everything inside the drawer scaffold once the scaffold supplies its inner padding.
 * First come the routed content and the account-bound dialogs, snackbars and quota warning, then a
 * stack of bottom bars, floating buttons, sheets and dialogs. Nearly every overlay is driven by a
 * MutableState the caller owns: this code reads the flag to decide whether to compose the overlay
 * and writes it to open or close one, so both sides see the change. The selection in
 * envelopeListState decides among the primary bar, the compose button and the options bar. The
 * action objects are built anew on each composition and receive State holders rather than their
 * values.
 */
package lv.inbox.v2.navigation

import android.accounts.AccountManager
import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import lv.inbox.mailapp.R
import lv.inbox.mailapp.theme.JetPackComposeTheme
import lv.inbox.v2.account.AccountBottomNavigationSheetLayout
import lv.inbox.v2.changelog.ChangeLogDialogOncePerVersion
import lv.inbox.v2.folderlist.data.FolderViewModel
import lv.inbox.v2.folderlist.model.Folder
import lv.inbox.v2.labels.data.LabelsListState
import lv.inbox.v2.labels.data.server.LabelsViewModel
import lv.inbox.v2.login.AuthenticationViewModel
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.messagelist.ui.screens.EnvelopeListState
import lv.inbox.v2.messagelist.ui.screens.UndoableDeletion
import lv.inbox.v2.messagelist.ui.screens.bottombar.MarkAsBottomNavigationSheet
import lv.inbox.v2.messagelist.ui.screens.bottombar.MessageListBottomNavigationBar
import lv.inbox.v2.messagelist.ui.screens.bottombar.MessageOptionsBottomNavigationBar
import lv.inbox.v2.messagelist.ui.screens.bottombar.MoveToBottomNavigationSheet
import lv.inbox.v2.navigation.graph.getLanguageValue
import lv.inbox.v2.navigation.graph.isFirstLaunch
import lv.inbox.v2.overquota.OverQuotaDialogLayout
import lv.inbox.v2.prefs.PrefsViewModel
import lv.inbox.v2.settings.SettingsViewModel
import lv.inbox.v2.subscription.PurchaseViewModel
import lv.inbox.v2.subscription.SubscriptionDialog
import lv.inbox.v2.ui.components.BetaFeedbackDialogOncePerDay
import lv.inbox.v2.ui.components.ErrorDialogOncePerDay
import lv.inbox.v2.ui.components.HomeSnackbars
import lv.inbox.v2.ui.components.InAppUpdateHandler
import lv.inbox.v2.ui.components.needToShowPushSnackBar
import lv.inbox.v2.userdata.data.UserDataViewModel
import lv.inbox.v2.webdav.ui.UploadProgressBottomSheet
import lv.inbox.v2.webdav.viewmodel.BrowserState
import lv.inbox.v2.webdav.viewmodel.WebDavViewModel

/**
 * Renders the body of the app drawer scaffold: the screen content, then every overlay that can
 * appear above it. The MutableState parameters are shared with the caller. Setting them here opens
 * or closes the matching sheet or dialog on both sides.
 */
internal class AppDrawerScaffoldBody(
    val content: @Composable (Modifier, () -> Unit) -> Unit,
    val envelopeViewModel: EnvelopeListViewModel,
    val settingsViewModel: SettingsViewModel,
    val authenticationViewModel: AuthenticationViewModel,
    val showProfileBottomSheet: MutableState<Boolean>,
    val currentRoute: String?,
    val context: Context,
    val userQuotaViewModel: PrefsViewModel,
    val drawerState: DrawerState,
    val isEuDomain: Boolean,
    val isMailPlusUser: Boolean,
    val overQuotaDismissed: MutableState<Boolean>,
    val snackbarHostState: SnackbarHostState,
    val showSubscriptionDialog: MutableState<Boolean>,
    val selectedFolderForSync: State<String>,
    val isPrimaryBottomBarRoute: Boolean,
    val isEnteringPrimaryBottomBarRoute: Boolean,
    val showPrimaryBottomBar: Boolean,
    val hasActiveUploads: Boolean,
    val themeMode: String,
    val folderViewModel: FolderViewModel,
    val userDataViewModel: UserDataViewModel,
    val showCamera: MutableState<Boolean>,
    val showLogOutDialog: MutableState<Boolean>,
    val webDavViewModel: WebDavViewModel,
    val envelopeListState: State<EnvelopeListState>,
    val navController: NavHostController,
    val coroutineScope: CoroutineScope,
    val moveToSheetStateShow: MutableState<Boolean>,
    val markAsSheetStateShow: MutableState<Boolean>,
    val bulkDeleteSnackbarJobHolder: BulkDeleteSnackbarJobHolder,
    val undoableBulkDeletions: MutableState<List<UndoableDeletion>>,
    val bulkDeleteSnackbarActive: MutableState<Boolean>,
    val showUploadProgressSheet: MutableState<Boolean>,
    val labelListState: State<LabelsListState>,
    val labelsViewModel: LabelsViewModel,
    val accountSwitched: MutableState<Boolean>,
    val webDavState: State<BrowserState>,
    val activeAccountName: String?,
) {
    // The operator lets an instance be called like a composable taking PaddingValues. Each call
    // composes the whole body from the instance's fields; the State and MutableState fields supply
    // the live values.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Padding is applied before fillMaxSize, so the content fills the area inside the scaffold
        // insets.
        content(
            Modifier
                .padding(innerPadding)
                .fillMaxSize()
        ) {
            // The content receives this toggle as its way to open or close the profile sheet.
            showProfileBottomSheet.value = !showProfileBottomSheet.value
        }

        // This is collected before the account check, so the subscription stays active even when
        // there is no account.
        val errorState = envelopeViewModel.errorState
            .collectAsState()

        // Unlike the error snackbar below, this dialog is composed even with no account or no
        // known route.
        ErrorDialogOncePerDay(envelopeViewModel = envelopeViewModel)

        // Both settings are read only by HomeSnackbars, but they are collected outside the account
        // check like errorState.
        val isPushNotifications = settingsViewModel.isPushNotifications
            .collectAsState()
        val isSilentMode = settingsViewModel.isSilentMode
            .collectAsState()

        // Per-account dialogs, error handling, quota checks and snackbars run only when an account
        // exists and the route is known. The bottom bars and sheets below are composed either way.
        val account = authenticationViewModel.account
        if (account != null && currentRoute != null) {

            // Only the home list composes these two dialogs.
            if (currentRoute == Screen.HomeListScreen.route) {
                BetaFeedbackDialogOncePerDay()
                ChangeLogDialogOncePerVersion(context)
            }

            // Keyed on the error value, so handleError runs again only when the value changes. The
            // same error emitted twice in a row does not restart it.
            LaunchedEffect(errorState.value) {
                // It gets the State holder, not the value that keyed the effect, along with the
                // same host the other snackbars use.
                showErrorSnackbar(
                    snackbarHostState,
                    context,
                    envelopeViewModel,
                    errorState
                )
            }

            // The quota flow is collected only inside the account branch, and getUserQuota is
            // called when the profile sheet opens.
            val userQuotaState = userQuotaViewModel.quotaState.collectAsState()
            // Until a quota result arrives, percent is 0, which keeps the over-quota dialog
            // hidden.
            val percent = userQuotaState.value?.result?.percentUsed ?: 0

            // The threshold is strict: 95 percent does not show the dialog, 96 does. It is also
            // held back while the drawer is open. Once dismissed, it stays hidden for as long as
            // overQuotaDismissed holds true.
            if (currentRoute == Screen.HomeListScreen.route &&
                percent > 95 &&
                !drawerState.isOpen &&
                !overQuotaDismissed.value
            ) {
                // The raise-quota tap gets showSubscriptionDialog, the same flag that composes
                // SubscriptionDialog further down.
                OverQuotaDialogLayout(
                    isEuDomain = isEuDomain,
                    isMailPlusUser = isMailPlusUser,
                    percentUsed = percent,
                    quotaBytes = userQuotaState.value?.result?.quota,
                    onDismiss = { overQuotaDismissed.value = true },
                    onIncreaseQuota = HandleSubscriptionTap(context, showSubscriptionDialog)
                )
            }

            // Shares one SnackbarHostState with the error and home snackbars. That host shows one
            // snackbar at a time, so the others wait their turn.
            InAppUpdateHandler(snackbarHostState, showFlexibleUpdate = true)

            // The push-settings tap is built with showSubscriptionDialog as well, and the push
            // check is passed as a function reference for HomeSnackbars to call.
            HomeSnackbars(
                snackbarHostState = snackbarHostState,
                context = context,
                currentRoute = currentRoute,
                selectedFolderForSync = selectedFolderForSync.value,
                isMailPlusUser = isMailPlusUser,
                isEuDomain = isEuDomain,
                isPushNotifications = isPushNotifications.value,
                isSilentMode = isSilentMode.value,
                needToShowPushSnackBar = ::needToShowPushSnackBar,
                openPushSettings = SubscriptionClickAction(context, showSubscriptionDialog)
            )
        }

        // Children of this Box are drawn in order, so later overlays sit above earlier ones. The
        // bulk delete snackbar is drawn last and sits on top.
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // The primary bar and the message options bar never show together. This one needs an
            // empty selection, and the options bar needs at least one selected envelope.
            if (isPrimaryBottomBarRoute &&
                envelopeListState.value.selectedEnvelopesUidList.isEmpty()
            ) {
                // When a selection starts, the outer if takes the bar out of composition, so that
                // change has no exit animation. The transitions play only when
                // showPrimaryBottomBar flips.
                AnimatedVisibility(
                    visible = showPrimaryBottomBar,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth(),
                    enter = if (isEnteringPrimaryBottomBarRoute) {
                        // When the user is entering a primary route, the bar appears and
                        // disappears at once instead of sliding. The slide is kept for show and
                        // hide changes on a route that is already displayed.
                        EnterTransition.None
                    } else {
                        // The bar slides in by its own full height (offset "it") over 160 ms,
                        // while the fade finishes sooner, at 120 ms.
                        slideInVertically(
                            animationSpec = tween(durationMillis = 160),
                            initialOffsetY = { it }
                        ) + fadeIn(animationSpec = tween(durationMillis = 120))
                    },
                    exit = if (isEnteringPrimaryBottomBarRoute) {
                        ExitTransition.None
                    } else {
                        // The exit is faster than the enter: a 120 ms slide with a 90 ms fade, so
                        // the bar is invisible before it has fully slid out.
                        slideOutVertically(
                            animationSpec = tween(durationMillis = 120),
                            targetOffsetY = { it }
                        ) + fadeOut(animationSpec = tween(durationMillis = 90))
                    }
                ) {
                    // End space is reserved on the home list, where the compose button sits in the
                    // bottom end corner.
                    MessageListBottomNavigationBar(
                        themeMode = themeMode,
                        navController = navController,
                        reserveEndForFab = currentRoute == Screen.HomeListScreen.route
                    )
                }
            }

            // A selection shows this bar on every route except those starting with "message_view".
            // A route such as "message_view/42" hides it, and a null route shows it.
            val showMessageOptionsBottomNavigationBar = envelopeListState
                .value
                .selectedEnvelopesUidList
                .isNotEmpty() &&
                    (currentRoute == null || !currentRoute.startsWith("message_view"))

            if (showMessageOptionsBottomNavigationBar) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                ) {
                    // Receives the same sheet flags, bulk delete job holder, pending deletions and
                    // snackbar flag that the mark-as sheet, the move-to sheet and DeletedEmailRow
                    // below use.
                    MessageOptionsBottomNavigationBar(
                        themeMode = themeMode,
                        isOutbox = selectedFolderForSync.value == Folder.OUTBOX,
                        onClick = MessageActionHandler(
                                coroutineScope = coroutineScope,
                                moveToSheetStateShow = moveToSheetStateShow,
                                markAsSheetStateShow = markAsSheetStateShow,
                                envelopeViewModel = envelopeViewModel,
                                context = context,
                                bulkDeleteSnackbarJobHolder = bulkDeleteSnackbarJobHolder,
                                envelopeListState = envelopeListState,
                                selectedFolderForSync = selectedFolderForSync,
                                undoableBulkDeletions = undoableBulkDeletions,
                                bulkDeleteSnackbarActive = bulkDeleteSnackbarActive,
                            )
                    )
                }
            }

            // This upload button only appears on the home list while uploads are running and
            // nothing is selected. That keeps it off the same screens as the options bar.
            val showFab =
                hasActiveUploads &&
                        currentRoute == Screen.HomeListScreen.route &&
                        envelopeListState.value.selectedEnvelopesUidList.isEmpty()
            // Only the upload progress flag is set here; the sheet itself appears further down,
            // and only if matching uploads exist.
            if (showFab) {
                val fabBottomOffset =
                    WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
                // The bottom offset is the navigation bar inset plus 76 dp. This lifts the button
                // above the compose button, which sits 8 dp above the same inset. With a 24 dp
                // inset, the button ends 100 dp from the bottom edge.
                FloatingActionButton(
                    onClick = { showUploadProgressSheet.value = true },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(
                            end = 16.dp,
                            bottom = fabBottomOffset + 76.dp
                        ),
                    shape = CircleShape,
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    content = { UploadIcon() }
                )
            }

            // This is the same condition as the upload button, minus hasActiveUploads. While
            // uploads run, both buttons show, the upload one stacked above.
            if (currentRoute == Screen.HomeListScreen.route &&
                envelopeListState.value.selectedEnvelopesUidList.isEmpty()
            ) {
                // Outbox detection is an exact match on the folder name. The same string decides
                // isOutbox for the options bar above.
                val isOutbox = selectedFolderForSync.value == Folder.OUTBOX

                // The remember has no key, so the flag survives recomposition only while the home
                // list is shown with no selection. Leaving that branch resets it to false.
                val shouldShowLanguageSnackbar = remember {
                    mutableStateOf(false)
                }

                // This is the same navigation bar inset the upload button adds to its offset, so
                // both buttons measure from the same line.
                val fabPadding =
                    WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

                // The column fills the screen above the navigation bar inset and stacks its
                // children from the bottom right. The compose button therefore sits in the bottom
                // end corner.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(bottom = fabPadding)
                        .align(Alignment.BottomEnd),
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.Bottom
                ) {

                    // In the outbox, the button runs the outbox action instead of opening a new
                    // message. The test tag changes with it.
                    FloatingActionButton(
                        onClick = ComposeMessageOrOutboxSyncAction(isOutbox, context, navController),
                        modifier = Modifier
                            .padding(end = 16.dp, bottom = 8.dp)
                            .testTag(if (isOutbox) "home_outbox_sync_fab" else "home_compose_fab"),
                        shape = CircleShape,
                        containerColor = Color(0xFFCC0717),
                        content = { ComposeFabIcon(isOutbox = isOutbox) }
                    )

                    // Checked on each recomposition. Once it returns false, the language prompt
                    // and both of its effects leave composition.
                    if (isFirstLaunch(context)) {

                        // LaunchedEffect(Unit) runs once each time this branch enters composition,
                        // not on every recomposition.
                        LaunchedEffect(Unit) {
                            // Gets the flag itself, which gates the prompt below, rather than its
                            // current value.
                            showCustomMessageAfterDelay(shouldShowLanguageSnackbar)
                        }

                        if (shouldShowLanguageSnackbar.value) {
                            // The account's language comes from the Android account's user data
                            // under the "language" key.
                            val accountManager = AccountManager.get(context)
                            val language = accountManager.getUserData(
                                settingsViewModel.account!!, "language"
                            )
                            val changeLanguageTo = stringResource(R.string.change_language_to)
                            val ok = stringResource(R.string.ok)
                            // Turns the stored language into a map, and only its first entry is
                            // shown.
                            val languageValue = getLanguageValue(context, language!!)

                            // Placed after the compose button in a bottom-arranged column, this
                            // box sits below the button. Its 100 dp bottom padding lifts the
                            // button as well while the prompt shows.
                            Box(
                                modifier = Modifier
                                    .padding(start = 16.dp, end = 16.dp, bottom = 100.dp)
                                    .background(
                                        color = Color(0xFF323232),
                                        shape = RoundedCornerShape(8.dp)
                                    )
                                    .padding(horizontal = 16.dp, vertical = 12.dp)
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The text shows the first entry's value, so the map's order
                                    // decides which wording appears. The weight lets the text wrap
                                    // while the OK button keeps its width.
                                    Text(
                                        text = "$changeLanguageTo ${languageValue.entries.first().value}",
                                        modifier = Modifier.weight(1f),
                                        color = Color.White,
                                        fontSize = 14.sp
                                    )
                                    Spacer(modifier = Modifier.width(12.dp))
                                    Text(
                                        text = ok,
                                        modifier = Modifier
                                            .testTag("home_language_snackbar_ok")
                                            .clickable {
                                                // Built and invoked on each tap, with the account's
                                                // stored language and the flag that shows this
                                                // prompt.
                                                ChangeLanguageAction(
                                                    settingsViewModel = settingsViewModel,
                                                    webLanguage = language,
                                                    context = context,
                                                    showCustomMessage = shouldShowLanguageSnackbar
                                                )()
                                            },
                                        color = Color(0xFFCC0717),
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }

                            // Started each time the prompt enters composition. Its timer is
                            // cancelled if the prompt leaves early, for example when a selection
                            // starts.
                            LaunchedEffect(Unit) {
                                hideCustomMessageAfterDelay(shouldShowLanguageSnackbar)
                            }
                        }
                    }
                }
            }

            // Each choice runs its action first and then hides the sheet, so the action is built
            // from state taken before the sheet closes.
            if (markAsSheetStateShow.value) {

                // Taken from the current label state, so the sheet lists labels as of this
                // composition.
                val labels = labelListState.value.labelList

                // Used directly as onCancel, which expects a () -> Unit, so the object is itself a
                // function with no arguments.
                val hideMarkAsSheet = HideSheetAction(markAsSheetStateShow)
                val flagSelected = FlagSelectedEnvelopesAction(
                    envelopeViewModel,
                    envelopeListState,
                    selectedFolderForSync
                )
                val toggleLabel = ToggleLabelOnSelectedAction(
                    envelopeViewModel,
                    envelopeListState,
                    selectedFolderForSync
                )

                // isSpamFolder is not passed and stays null, so the list's sheet never offers the
                // spam row.
                MarkAsBottomNavigationSheet(
                    themeMode = themeMode,
                    onActionClicked = { flag ->
                        flagSelected(flag)
                        hideMarkAsSheet()
                    },
                    labels = labels,
                    onLabelClicked = { label ->
                        toggleLabel(label)
                        hideMarkAsSheet()
                    },
                    onCancel = hideMarkAsSheet
                )

            }

            if (showSubscriptionDialog.value) {
                // The purchase view model is requested only while the dialog is shown.
                val purchaseViewModel: PurchaseViewModel = hiltViewModel()
                // The dialog gets the flag only through ConfirmLoginAction, which receives it to
                // close the dialog.
                SubscriptionDialog(
                    purchaseViewModel = purchaseViewModel,
                    onConfirm = ConfirmLoginAction(
                        userDataViewModel = userDataViewModel,
                        context = context,
                        showSubscriptionDialogDelegate = showSubscriptionDialog
                    )
                )
            }

            if (moveToSheetStateShow.value) {
                // The folder currently being viewed is excluded by exact full name, so the current
                // folder is never offered as a move destination.
                val filteredFolders = folderViewModel.folderListState.value.folderList.filter { folder ->
                    folder.fullname != selectedFolderForSync.value
                }

                // The sheet also drops the outbox. The list shown therefore leaves out both the
                // current folder and the outbox, and a tap moves the selection and then closes the
                // sheet.
                MoveToBottomNavigationSheet(
                    themeMode = themeMode,
                    folderList = filteredFolders,
                    onFolderClicked = { folder ->
                        MoveToFolderAction(
                            coroutineScope = coroutineScope,
                            envelopeViewModel = envelopeViewModel,
                            context = context,
                            envelopeListState = envelopeListState,
                            selectedFolderForSync = selectedFolderForSync
                        )(folder)
                        moveToSheetStateShow.value = false
                    },
                    onCancel = {
                        moveToSheetStateShow.value = false
                    }
                )
            }

            if (showProfileBottomSheet.value) {
                // The quota is requested again each time the profile sheet opens, because the
                // effect restarts whenever this branch re-enters composition.
                LaunchedEffect(Unit) {
                    userQuotaViewModel.getUserQuota()
                }

                // A null media item does nothing. The camera opens through showCamera, and logging
                // out only raises the dialog flag. Adding an account gets showProfileBottomSheet
                // as well. A switch goes through CommitDeletionsThenReload, which is given the
                // envelope, labels, folder and quota view models and the current folder.
                AccountBottomNavigationSheetLayout(
                    userDataViewModel = userDataViewModel,
                    quotaViewModel = userQuotaViewModel,
                    themeMode = themeMode,
                    folderViewModel = folderViewModel,
                    envelopeListState = envelopeListState.value,
                    onBackClick = {
                        showProfileBottomSheet.value = false
                    },
                    onMediaSelected = { item ->
                        if (item != null) {
                            UploadAvatarFromUri(
                                userDataViewModel = userDataViewModel,
                                context = context,
                                authenticationViewModel = authenticationViewModel,
                            )(item)
                        }
                    },
                    onShowCameraClick = {
                        showCamera.value = true
                    },
                    onAddAccountClick = OpenAuthenticationScreen(
                        authenticationViewModel,
                        navController,
                        showProfileBottomSheet
                    ),
                    onAccountSwitchClick = CommitDeletionsThenReload(
                        envelopeViewModel,
                        context,
                        labelsViewModel,
                        folderViewModel,
                        userQuotaViewModel,
                        selectedFolderForSync
                    ),
                    onLogOut = {
                        showLogOutDialog.value = true
                    },
                    onPurchaseClick = SubscriptionClickFromLinkAction(context, showSubscriptionDialog)
                )
            }

            // The capture callback gets showCamera too, and dismissing clears the flag, which
            // removes the camera from composition.
            if (showCamera.value) {
                CameraShow(
                    onProfileImage = { uri ->
                        UploadCapturedAvatar(userDataViewModel, context, authenticationViewModel, showCamera)(uri)
                    },
                    onDismiss = { showCamera.value = false }
                )
            }

            // Receives accountSwitched as well as its own flag, both owned by the caller.
            if (showLogOutDialog.value) {

                // The logout dialog is wrapped in the theme explicitly so that it follows
                // themeMode.
                JetPackComposeTheme(
                    themeMode = themeMode,
                    content = {
                        LogOutDialog(
                            showLogOutDialog = showLogOutDialog,
                            authenticationViewModel = authenticationViewModel,
                            accountSwitched = accountSwitched
                        )
                    }
                )
            }

            // Uploads with no account name show for every account. The rest show only for the
            // active account. When activeAccountName is null, only uploads with no account name
            // remain.
            val activeUploads = webDavState.value.uploadStates.filter { upload ->
                upload.accountName == null || upload.accountName == activeAccountName
            }

            // Both conditions are needed. If the filtered list empties, the sheet leaves
            // composition but the flag stays true, so the sheet reopens when a matching upload
            // appears.
            if (showUploadProgressSheet.value &&
                activeUploads.isNotEmpty()
            ) {
                // The sheet state is remembered only inside this branch. Each opening starts from
                // a fresh state.
                val sheetState = rememberModalBottomSheetState()

                // Each callback goes straight to the WebDav view model. Dismissing only clears the
                // flag; it leaves the uploads running.
                UploadProgressBottomSheet(
                    sheetState = sheetState,
                    items = activeUploads,
                    onRetry = webDavViewModel::retryUpload,
                    onCancel = webDavViewModel::cancelUpload,
                    onClearCompleted = webDavViewModel::clearCompletedUploads,
                    onCancelAll = webDavViewModel::cancelAllUploads,
                    onDismiss = { showUploadProgressSheet.value = false }
                )
            }

            // The flag shared with MessageActionHandler and DeletedEmailRow decides whether this
            // bar is composed at all.
            if (bulkDeleteSnackbarActive.value) {
                // The snackbar sits 72 dp above the navigation bar inset, with 12 dp side margins.
                val navigationBarBottom =
                    WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(start = 12.dp, end = 12.dp, bottom = navigationBarBottom + 72.dp)
                ) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(4.dp),
                        color = Color(0xFF333333)
                    ) {
                        // Built and invoked inline with the same job holder, pending deletions and
                        // active flag that MessageActionHandler gets, so the delete action and
                        // this row work on one shared set.
                        DeletedEmailRow(
                            context = context,
                            bulkDeleteSnackbarJobHolder = bulkDeleteSnackbarJobHolder,
                            envelopeViewModel = envelopeViewModel,
                            undoableBulkDeletions = undoableBulkDeletions,
                            bulkDeleteSnackbarActive = bulkDeleteSnackbarActive
                        )()
                    }
                }
            }
        }
    }
}
