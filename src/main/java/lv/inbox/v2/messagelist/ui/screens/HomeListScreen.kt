/*
 * Lays out the home route: the search bar above the envelope list, with a snackbar host drawn over
 * both. It takes the shared view models from the activity, follows the active folder, and wires
 * the list callbacks to the envelope view model. Opening navigates to the message view, and a
 * right swipe changes the Seen bit. A left swipe removes the row at once, schedules the server
 * delete after UNDO_WINDOW_MS and offers an undo snackbar. Pull to refresh reloads the labels and
 * the folder's envelopes.
 */
package lv.inbox.v2.messagelist.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import kotlinx.coroutines.launch
import lv.inbox.mailapp.R
import lv.inbox.v2.appbar.SearchScreen
import lv.inbox.v2.folderlist.data.FolderViewModel
import lv.inbox.v2.labels.data.server.LabelsViewModel
import lv.inbox.v2.login.AuthenticationViewModel
import lv.inbox.v2.message.ui.messageViewRoute
import lv.inbox.v2.messagelist.banner.MessageListBannerViewModel
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.messagelist.model.MessageFlag
import lv.inbox.v2.sync.envelopes.SyncAction
import lv.inbox.v2.userdata.data.UserDataViewModel

/**
 * The home route's content: the search bar over the active folder's envelope list. The view models
 * are the activity's, shared with the drawer, the bars and the sheets around it.
 */
@Composable
fun HomeListScreen(
    navController: NavController,
    openDrawer: () -> Unit,
    onProfileClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The cast throws if the composition's context is not a ComponentActivity. Scoping to the
    // activity gives every route the same view model instances.
    val activity = LocalContext.current as ComponentActivity
    val envelopeListViewModel: EnvelopeListViewModel = hiltViewModel(activity)
    val folderViewModel: FolderViewModel = hiltViewModel(activity)
    val labelsViewModel: LabelsViewModel = hiltViewModel(activity)
    val userDataViewModel: UserDataViewModel = hiltViewModel(activity)
    val authenticationViewModel: AuthenticationViewModel = hiltViewModel(activity)
    val bannerViewModel: MessageListBannerViewModel = hiltViewModel(activity)
    // Collected as state, so a folder change recomposes the screen and every callback below uses
    // the new folder.
    val folder by folderViewModel.activeFolder.collectAsState()
    // Remembered here, so this screen's snackbars show and queue in this host only.
    val snackbarHostState = remember { SnackbarHostState() }
    // Tied to this composition, so leaving the screen cancels a running delete coroutine, and with
    // it the snackbar and the chance to undo.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // The Box lets the snackbar host overlay the column instead of taking a place in it.
    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // Gets the active folder name so the bar can reflect where the user is.
            SearchScreen(
                userDataViewModel = userDataViewModel,
                folderViewModel = folderViewModel,
                envelopeListViewModel = envelopeListViewModel,
                authenticationViewModel = authenticationViewModel,
                activeFolderName = folder,
                openDrawer = openDrawer,
                onProfileClick = onProfileClick,
            )
            // compactMode false and "avatar" give full rows with the initial circle and label
            // names. The read flag passed on is the row's unseen value, so an unseen row sets Seen
            // and a seen row clears it.
            EnvelopeList(
                compactMode = false,
                messageListLeadingStyle = "avatar",
                labelsViewModel = labelsViewModel,
                messageListBannerViewModel = bannerViewModel,
                envelopeListViewModel = envelopeListViewModel,
                selectedFolderForSync = folder,
                onMessageClick = { envelope -> navController.navigate(messageViewRoute(envelope)) },
                selected = { envelopeListViewModel.onEnvelopeSelected(it) },
                onDeleteClick = { msguid ->
                    scope.launch {
                        // Only what this call returns can be restored later. An empty result means
                        // nothing was removed, so no delete is scheduled and no snackbar shows.
                        val deleted = envelopeListViewModel.removeEnvelopesTemporarily(listOf(msguid))
                        if (deleted.isEmpty()) return@launch
                        // The delayed delete is queued before the snackbar appears, so it is
                        // already pending while showSnackbar waits for the user.
                        envelopeListViewModel.onMessagesListActionClick(listOf(msguid), context, SyncAction.ACTION_DELETE, folder, delay = UNDO_WINDOW_MS)
                        val result = snackbarHostState.showSnackbar(
                            context.getString(R.string.email_deleted),
                            actionLabel = context.getString(R.string.deleted_ask_undo),
                            duration = SnackbarDuration.Short,
                        )
                        // Only a tap on the undo action hands the removed envelopes back. A
                        // timeout or a swipe leaves the scheduled delete alone.
                        if (result == SnackbarResult.ActionPerformed) envelopeListViewModel.undoPendingDeletes(deleted)
                    }
                },
                onReadUnreadClick = { msguid, read ->
                    envelopeListViewModel.onMessageFlagChange(listOf(msguid), MessageFlag.Seen.bit, read, folder)
                },
                onSwipeToRefresh = {
                    labelsViewModel.loadFreshLabels()
                    envelopeListViewModel.triggerEnvelopeLoading(folder, forceLoadMore = true)
                },
            )
        }
        // Anchored bottom center and held 96 dp above the bottom edge.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp))
    }
}

/** A deleted message waits this long for an undo before the server is told. */
const val UNDO_WINDOW_MS = 5000L
