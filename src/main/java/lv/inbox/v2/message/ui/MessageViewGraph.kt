/*
 * Registers the message-view destination and builds the screen behind it. The route carries the
 * envelope as URI-encoded Gson JSON. The destination parses it and pops back on bad input;
 * otherwise it renders MessageViewScreen, which collects state from the list, message and labels
 * view models. Each layout callback becomes navigation, a view-model call or a system intent.
 */
package lv.inbox.v2.message.ui

import android.content.ActivityNotFoundException
import androidx.activity.ComponentActivity
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.google.gson.Gson
import kotlinx.coroutines.launch
import lv.inbox.mailapp.theme.JetPackComposeTheme
import lv.inbox.v2.compose.data.ComposeAction
import lv.inbox.v2.folderlist.data.FolderViewModel
import lv.inbox.v2.labels.data.server.LabelsViewModel
import lv.inbox.v2.message.data.MessageCacheKey
import lv.inbox.v2.message.data.MessageViewModel
import lv.inbox.v2.message.model.Message
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.messagelist.model.Envelope
import lv.inbox.v2.messagelist.model.EnvelopeModel
import lv.inbox.v2.navigation.graph.SubscriptionClickAction
import lv.inbox.v2.navigation.graph.markEnvelopeSeen
import lv.inbox.v2.subscription.SubscriptionDialog
import lv.inbox.v2.sync.envelopes.SyncAction

/**
 * message is an optional query argument, so the route also matches with no envelope, and the
 * destination then pops back.
 */
const val MESSAGE_VIEW_ROUTE = "message_view?message={message}"

/** The route that opens [envelope] in the message view (the list's message tap navigates here). */
fun messageViewRoute(envelope: EnvelopeModel): String =
    "message_view?message=${Uri.encode(Gson().toJson(envelope))}"

/** The compose screen for [action] (reply, reply all, forward) on the envelope's message. */
internal fun composeRoute(envelope: EnvelopeModel, action: ComposeAction): String =
    "compose_message?message=${Uri.encode(Gson().toJson(envelope))}&action=${action.action}" +
        "&time=${Uri.encode(envelope.recievedDateTime ?: envelope.datetime.ifEmpty { envelope.date })}"

/**
 * The message-view destination. Opening it loads the message and marks it seen; the envelope
 * comes as JSON in the "message" argument.
 */
fun NavGraphBuilder.addMessageViewGraph(
    navController: NavHostController,
    themeMode: String,
    envelopeViewModel: EnvelopeListViewModel,
    folderViewModel: FolderViewModel,
) {
    composable(
        route = MESSAGE_VIEW_ROUTE,
        arguments = listOf(navArgument("message") { type = NavType.StringType; nullable = true; defaultValue = null }),
    ) { backStackEntry ->
        val messageJson = backStackEntry.arguments?.getString("message")
        // Keyed on the raw JSON, so parsing runs once per argument rather than on every
        // recomposition; runCatching turns malformed JSON into null.
        val parsed = remember(messageJson) {
            messageJson?.let { runCatching { Gson().fromJson(it, EnvelopeModel::class.java) }.getOrNull() }
        }
        if (parsed == null) {
            // Navigation is a side effect, so it runs in LaunchedEffect rather than during
            // composition; nothing else is drawn for this entry.
            LaunchedEffect(Unit) { navController.popBackStack() }
            return@composable
        }
        JetPackComposeTheme(themeMode = themeMode) {
            MessageViewScreen(
                parsed, navController, themeMode, envelopeViewModel, folderViewModel,
                // The activity's labels, as the drawer scaffold shows them.
                hiltViewModel(LocalContext.current as ComponentActivity),
            )
        }
    }
}

@Composable
private fun MessageViewScreen(
    parsed: EnvelopeModel,
    navController: NavHostController,
    themeMode: String,
    envelopeViewModel: EnvelopeListViewModel,
    folderViewModel: FolderViewModel,
    labelsViewModel: LabelsViewModel,
) {
    val context = LocalContext.current
    // The internal-mail spam dialog's "try Plus" opens the subscription dialog (or the web page).
    val showSubscriptionDialog = remember { mutableStateOf(false) }
    // The dialog is composed only while the flag is true, and confirming resets it.
    if (showSubscriptionDialog.value) {
        SubscriptionDialog(purchaseViewModel = hiltViewModel(), onConfirm = { showSubscriptionDialog.value = false })
    }
    // Scoped to this back-stack entry, so each opened message gets its own MessageViewModel and
    // loaded-message map.
    val messageViewModel = hiltViewModel<MessageViewModel>()
    // rememberSaveable keeps the choice across configuration changes; once it is true, the menu
    // item is hidden.
    val remoteImages = rememberSaveable { mutableStateOf(false) }
    // The list holds the envelope as the database has it now (flags change while it is open).
    val listState = envelopeViewModel.envelopeListState.collectAsState()
    // Falls back to the envelope from the route when the current list has no entry with the same
    // uid and folder.
    val envelope = listState.value.envelopeList
        .firstOrNull { it.msguid == parsed.msguid && it.folder == parsed.folder } ?: parsed

    // Keyed on folder and uid, so it runs when the screen opens and when the message changes, not
    // on each recomposition.
    LaunchedEffect(parsed.folder, parsed.msguid) {
        markEnvelopeSeen(parsed.folder, parsed.msguid, messageViewModel, parsed, envelopeViewModel)
    }
    val messages = messageViewModel.messageState.collectAsState()
    // Null until an entry for this key is stored in the view model, so the layout gets no message
    // while loading.
    val message = messages.value[MessageCacheKey(parsed.folder, parsed.msguid)]
    val error = messageViewModel.messageErrorState.collectAsState()
    val labels = labelsViewModel.labelsListState.collectAsState()

    // Curried so each button gets a (Message) -> Unit. The Message is ignored and the route is
    // built from the current envelope, with time taken from recievedDateTime, else datetime, else
    // date when datetime is empty.
    val compose = { action: ComposeAction -> { _: Message -> navController.navigate(composeRoute(envelope, action)) } }
    // Showing remote images hides the menu item and fetches the message again, replacing its map
    // entry. A label toggles the flag index for LABEL<id> against the envelope's current flags,
    // and an unknown label does nothing. Search filters the list by the address and pops back.
    MessageViewLayout(
        envelope = envelope,
        message = message,
        errorText = error.value,
        themeMode = themeMode,
        labelsListState = labels.value,
        folderViewModel = folderViewModel,
        envelopeViewModel = envelopeViewModel,
        messageViewModel = messageViewModel,
        navController = navController,
        showRemoteImagesMenuItem = !remoteImages.value,
        onShowRemoteImagesClick = {
            remoteImages.value = true
            messageViewModel.getMessage(parsed.folder, parsed.msguid, remoteImages = true)
        },
        onReplyClick = compose(ComposeAction.REPLY),
        onReplyAllClick = compose(ComposeAction.REPLY_ALL),
        onForwardClick = compose(ComposeAction.FORWARD),
        onDeleteClick = {
            // The list's view model outlives this screen, so the delete goes on after the pop.
            envelopeViewModel.viewModelScope.launch {
                // The pop below does not wait for this call, which goes on in the list view
                // model's scope.
                envelopeViewModel.onMessagesListActionClick(
                    selectedIds = listOf(envelope.msguid),
                    context = context,
                    action = SyncAction.ACTION_DELETE,
                    currentFolder = envelope.folder,
                )
            }
            navController.popBackStack()
        },
        onLabelMarkAsClick = { env, label ->
            Envelope.flagmaps["LABEL${label.id}"]?.let { index ->
                envelopeViewModel.onMessageFlagChange(
                    listOf(env.msguid), index, !Envelope.isFlagContains(env.flags, index), env.folder,
                )
            }
        },
        onTranslateClick = { language ->
            messageViewModel.onTranslate(language)
            // The system's translate action gets the text; the chosen language goes along.
            val intent = Intent(Intent.ACTION_TRANSLATE)
                .putExtra(Intent.EXTRA_TEXT, message?.messageText.orEmpty().replace(Regex("<[^>]*>"), " "))
                .putExtra("language", language)
            try {
                // With no app for ACTION_TRANSLATE the exception is swallowed and nothing is
                // shown; the language has already been stored by onTranslate.
                context.startActivity(intent)
            } catch (_: ActivityNotFoundException) {
            }
        },
        onSubscriptionDialogClick = SubscriptionClickAction(context, showSubscriptionDialog),
        onSearch = { address ->
            envelopeViewModel.setQuery(address.address)
            envelopeViewModel.onSearchTextChanged(envelope.folder, address.address)
            navController.popBackStack()
        },
        // The compose screen reads its "email" argument as EmailAddress JSON.
        onSend = { address -> navController.navigate("compose_message?email=${Uri.encode(Gson().toJson(address))}") },
    )
}
