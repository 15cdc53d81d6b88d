/*
 * Registers the compose-message destination in the navigation graph and turns each of its thirteen
 * optional route arguments into state or effects that prefill ComposeViewModel. The arguments
 * include a source envelope as JSON, an action code, attachment URIs, share text and a body link.
 * Most view models come from Hilt for this destination, while the permission, envelope-list and
 * folder view models are passed in by the caller. Gallery, document and camera launchers are
 * created here. They are handed, with the picker and sheet state, to ComposeMessageGraphContent,
 * which renders inside JetPackComposeTheme. A saved-state flag, "returned_from_compose", re-runs
 * handleReturnedFromCompose whenever it changes.
 */
package lv.inbox.v2.navigation.graph

import android.annotation.SuppressLint
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.google.gson.Gson
import kotlinx.datetime.Clock
import lv.inbox.mailapp.theme.JetPackComposeTheme
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.compose.data.ComposeViewModel
import lv.inbox.v2.compose.data.VoiceRecorderViewModel
import lv.inbox.v2.folderlist.data.FolderViewModel
import lv.inbox.v2.message.data.MessageCacheKey
import lv.inbox.v2.message.data.MessageViewModel
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.messagelist.model.EnvelopeModel
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.viewmodel.WebDavViewModel

@OptIn(ExperimentalMaterial3Api::class)
@SuppressLint("CoroutineCreationDuringComposition")
fun NavGraphBuilder.addComposeMessageGraph(
    navController: NavHostController,
    themeMode: String,
    permissionViewModel: PermissionViewModel,
    envelopeViewModel: EnvelopeListViewModel,
    folderViewModel: FolderViewModel,
) {

    // Every argument is a query parameter, so callers may pass any subset. Missing strings become
    // null, action becomes -1, msguid becomes -1L and bodyLinkSizeExceeded becomes false.
    composable(
        route = "compose_message?message={message}&action={action}&time={time}&email={email}&attachment={attachment}&attachments={attachments}&folder={folder}&msguid={msguid}&shareText={shareText}&shareSubject={shareSubject}&bodyLink={bodyLink}&bodyLinkName={bodyLinkName}&bodyLinkSizeExceeded={bodyLinkSizeExceeded}",
        arguments = listOf(
            navArgument("message") { type = NavType.StringType; nullable = true; defaultValue = null },
            navArgument("time") { type = NavType.StringType; nullable = true; defaultValue = null },
            navArgument("action") { type = NavType.IntType; defaultValue = -1 },
            navArgument("email") { type = NavType.StringType; nullable = true; defaultValue = null },
            navArgument("attachment") { type = NavType.StringType; nullable = true; defaultValue = null },
            navArgument("attachments") { type = NavType.StringType; nullable = true; defaultValue = null },
            navArgument("folder") { type = NavType.StringType; nullable = true; defaultValue = null },
            navArgument("msguid") { type = NavType.LongType; defaultValue = -1L },
            navArgument("shareText") { type = NavType.StringType; nullable = true; defaultValue = null },
            navArgument("shareSubject") { type = NavType.StringType; nullable = true; defaultValue = null },
            navArgument("bodyLink") { type = NavType.StringType; nullable = true; defaultValue = null },
            navArgument("bodyLinkName") { type = NavType.StringType; nullable = true; defaultValue = null },
            navArgument("bodyLinkSizeExceeded") { type = NavType.BoolType; defaultValue = false },
        ),
    ) { backStackEntry ->

        val currentBackStackEntry = navController.currentBackStackEntry!!
        // The flag is read from the navigation controller's current entry, not from
        // backStackEntry. The !! above throws if the controller has no current entry.
        val savedStateHandle = currentBackStackEntry.savedStateHandle
        // Until something writes "returned_from_compose" into this handle, the collected value is
        // false.
        val returnedFromCompose = savedStateHandle
            .getStateFlow("returned_from_compose", false)
            .collectAsState()

        val composeViewModel = hiltViewModel<ComposeViewModel>()
        val messageViewModel = hiltViewModel<MessageViewModel>()
        val voiceRecorderViewModel = hiltViewModel<VoiceRecorderViewModel>()
        val webDavViewModel = hiltViewModel<WebDavViewModel>()
        val showCloudPicker = remember { mutableStateOf(value = false) }
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        val cloudPickerRoot = remember {
            WebDavItem(
                name = "",
                isDirectory = true,
                path = "/",
                contentLength = null,
                contentType = null,
                lastModified = Clock.System.now(),
                creationDate = null,
                quotaUsed = null,
                quotaAvailable = null,
            )
        }

        // Keyed on the flag's value, so the handler runs once on first composition and again each
        // time the flag flips.
        LaunchedEffect(key1 = returnedFromCompose.value) {
            handleReturnedFromCompose(composeViewModel, currentBackStackEntry, returnedFromCompose)
        }

        val messageJson = backStackEntry.arguments?.getString("message")
        val action = backStackEntry.arguments?.getInt("action") ?: -1
        val time = backStackEntry.arguments?.getString("time")
        val email = backStackEntry.arguments?.getString("email")
        // Parsing is remembered per JSON string, so Gson runs only when the argument changes.
        // Malformed JSON is caught and yields null, just like an absent argument.
        val envelope = remember(messageJson) {
            if (messageJson == null) {
                null
            } else {
                try {
                    Gson().fromJson(messageJson, EnvelopeModel::class.java)
                } catch (_: Exception) {
                    null
                }
            }
        }
        val context = LocalContext.current
        // An explicit folder argument wins, and the envelope's folder is only a fallback.
        val folder = backStackEntry.arguments?.getString("folder") ?: envelope?.folder
        val msguid = backStackEntry.arguments?.getLong("msguid") ?: -1L
        // Only positive uids count. For example, a default argument of -1 with an envelope msguid
        // of 42 gives 42, and an argument of 7 gives 7. If both are missing, the result is -1,
        // which disables the cache lookup below.
        val resolvedMsguid = if (msguid > 0L) msguid else (envelope?.msguid ?: -1L)
        val attachmentArg = backStackEntry.arguments?.getString("attachment")
        val attachmentUri = attachmentArg?.let { Uri.parse(it) }
        val attachmentsArg = backStackEntry.arguments?.getString("attachments")
        val shareText = backStackEntry.arguments?.getString("shareText")
        val shareSubject = backStackEntry.arguments?.getString("shareSubject")
        val bodyLink = backStackEntry.arguments?.getString("bodyLink")
        val bodyLinkName = backStackEntry.arguments?.getString("bodyLinkName")
        val bodyLinkSizeExceeded = backStackEntry.arguments?.getBoolean("bodyLinkSizeExceeded") ?: false
        // Unparseable entries are skipped
        val attachmentUris = attachmentsArg
            ?.split(",")
            ?.mapNotNull { attachment ->
                runCatching { Uri.parse(attachment) }.getOrNull()
            }

        // Keyed on Unit, so continueFromDraft runs once while this destination stays in
        // composition, whatever the other arguments do.
        LaunchedEffect(Unit) {
            continueFromDraft(action, composeViewModel)
        }

        // Restarts if either the folder or the resolved uid changes, including when both are
        // absent (null and -1).
        LaunchedEffect(folder, resolvedMsguid) {
            markEnvelopeSeen(folder, resolvedMsguid, messageViewModel, envelope, envelopeViewModel)
        }

        val messages = messageViewModel.messageState.collectAsState()
        // The message is null until the cache holds an entry for this folder and uid. Because the
        // effect below is keyed on message, it runs again once the entry arrives.
        val message = if (folder != null && resolvedMsguid > 0L) {
            messages.value[MessageCacheKey(folder, resolvedMsguid)]
        } else {
            null
        }
        // Remembered so its value survives the repeated runs of the effect keyed on message and
        // time.
        val prefillDone = remember { mutableStateOf(false) }

        // Both the multi-URI list and the single URI may be null. The effect reruns only when one
        // of them changes.
        LaunchedEffect(attachmentUris, attachmentUri) {
            shareAttachments(attachmentUris, attachmentUri, composeViewModel, context)
        }
        LaunchedEffect(message, time) {
            setMessageOnce(message, time, composeViewModel, context, action, prefillDone)
        }
        LaunchedEffect(email) {
            handleEmailAddress(email, composeViewModel)
        }
        LaunchedEffect(shareText, shareSubject) {
            // The initializer is built and invoked immediately. Changing either the share text or
            // the subject starts it again.
            ComposeShareInitializer(shareText, shareSubject, composeViewModel)()
        }
        val emailLinkIconDataUri = EmailLinkIconDataUriProvider(context)
        // Keyed only on bodyLink, so a change to just the link name or the size flag does not
        // rerun the attacher.
        LaunchedEffect(bodyLink) {
            SharedLinkAttacher(bodyLink, composeViewModel, bodyLinkName, emailLinkIconDataUri, bodyLinkSizeExceeded, context)()
        }

        // PickMultipleVisualMedia(100) caps a single selection at 100 items. The selected URIs go
        // to the gallery callback.
        val imageLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.PickMultipleVisualMedia(100),
            ImageGalleryLauncherCallback(composeViewModel, context),
        )
        // OpenMultipleDocuments takes a MIME-type array at launch time and returns a list of URIs,
        // which may be empty if the user cancels.
        val documentLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenMultipleDocuments(),
            DocumentLauncherCallback(composeViewModel, context),
        )

        // TakePicture writes into a URI supplied at launch and returns only a success Boolean.
        // This remembered holder lets the callback find the URI that the photo action stored.
        val cameraUri = remember { mutableStateOf<Uri?>(null) }
        val cameraLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.TakePicture(),
            onResult = CameraPickerLauncherCallback(cameraUri, composeViewModel, context),
        )

        // The photo action and the camera callback share cameraUri, so the action must set it
        // before launching for the callback to find the image.
        val takePhoto = OnTakePhotoAction(context, cameraLauncher, cameraUri)

        // The destination's content is themed with the themeMode passed in by the caller.
        JetPackComposeTheme(themeMode = themeMode) {
            // The trailing () invokes the content object built from all the state above.
            ComposeMessageGraphContent(
                composeViewModel, voiceRecorderViewModel, permissionViewModel, imageLauncher, takePhoto,
                documentLauncher, navController, sheetState, cloudPickerRoot, context, webDavViewModel,
                folder, envelopeViewModel, showCloudPicker, emailLinkIconDataUri,
            )()
        }
    }
}
