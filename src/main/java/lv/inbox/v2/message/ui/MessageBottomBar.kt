/*
 * Renders the message screen's floating bottom bar with reply, mark-as, forward, delete and more
 * actions, together with the sheets and dialogs those actions open. A set of remembered Boolean
 * flags decides which sheet is composed. Bar buttons and menu rows set a flag to true, and each
 * sheet's callbacks set it back to false, sometimes opening another sheet in the same click. The
 * actual work is handed to the view models or to the caller's lambdas, and several actions leave
 * the screen through the NavController once they finish. Every ModalBottomSheet built here shares
 * one sheet state, and a remote config flag fetched once decides whether translation can be
 * chosen.
 */
package lv.inbox.v2.message.ui

import android.content.res.Configuration
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kotlinx.coroutines.launch
import lv.inbox.mailapp.R
import lv.inbox.mailapp.theme.LocalAppCustomResources
import lv.inbox.v2.folderlist.data.FolderViewModel
import lv.inbox.v2.labels.data.LabelsListState
import lv.inbox.v2.labels.data.UserLabel
import lv.inbox.v2.message.data.MessageViewModel
import lv.inbox.v2.message.model.Message
import lv.inbox.v2.message.translation.LanguageDetector
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.messagelist.model.Envelope
import lv.inbox.v2.messagelist.model.EnvelopeModel
import lv.inbox.v2.messagelist.model.MessageFlag
import lv.inbox.v2.messagelist.ui.screens.bottombar.FloatingBottomBar
import lv.inbox.v2.messagelist.ui.screens.bottombar.FloatingBottomBarItem
import lv.inbox.v2.messagelist.ui.screens.bottombar.InternalEmailSpamDialog
import lv.inbox.v2.messagelist.ui.screens.bottombar.MarkAsBottomNavigationSheet
import lv.inbox.v2.messagelist.ui.screens.bottombar.MoveToBottomNavigationSheet
import lv.inbox.v2.util.FirebaseConfig

/**
 * message may be null. Actions that need its body, recipients or uid are then hidden or do
 * nothing, while envelope still drives folder checks, flag reads and moves.
 * showRemoteImagesMenuItem adds a more-menu row that calls onShowRemoteImagesClick.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageBottomBar(
    message: Message?,
    envelope: EnvelopeModel,
    labelsListState: LabelsListState,
    themeMode: String,
    folderViewModel: FolderViewModel,
    envelopeViewModel: EnvelopeListViewModel,
    messageViewModel: MessageViewModel,
    navController: NavController,
    onForwardClick: (Message) -> Unit,
    onReplyClick: (Message) -> Unit,
    onReplyAllClick: (Message) -> Unit,
    onDeleteClick: () -> Unit,
    onLabelMarkAsClick: (EnvelopeModel, UserLabel) -> Unit,
    onTranslateClick: (String) -> Unit,
    onSubscriptionDialogClick: () -> Unit,
    showRemoteImagesMenuItem: Boolean = false,
    onShowRemoteImagesClick: () -> Unit = {},
) {
    // State variables
    val context = LocalContext.current
    // The scope is tied to this composition. It runs the list refresh and back navigation after a
    // spam report, so that work is cancelled if the bar leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // One state object is shared by the reply, translate, more and source sheets.
    // skipPartiallyExpanded makes each of them open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Keyed on context, so the Play Services check runs once per context rather than on every
    // recomposition. The result gates the translate row in the more menu.
    val hasGooglePlayServices = remember(context) {
        GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    // Each flag below gates one sheet, dialog or menu. They are kept with remember, not
    // rememberSaveable, so they survive recomposition but reset when the composable leaves
    // composition.
    val showReplyBottomSheet = remember { mutableStateOf(false) }
    val showMarkAsSheet = remember { mutableStateOf(false) }
    val showInternalEmailSpamDialog = remember { mutableStateOf(false) }
    val showMoveToSheet = remember { mutableStateOf(false) }
    val showTranslateSheet = remember { mutableStateOf(false) }
    val showMoreMenu = remember { mutableStateOf(false) }
    val showViewSourceSheet = remember { mutableStateOf(false) }
    // This starts false, so the translate row is disabled and shows the soon badge until the
    // config callback sets it to true.
    val isTranslateEnabled = remember { mutableStateOf(false) }

    // "dark" and "light" force the result. Any other value follows the system night-mode bits; for
    // example, a uiMode whose masked bits equal UI_MODE_NIGHT_YES gives true. Only the
    // internal-spam dialog reads this value.
    val isDarkTheme = when (themeMode) {
        "dark" -> true
        "light" -> false
        else -> (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    // Keyed on Unit, so the config fetch runs once when the bar enters composition. The success
    // callback writes the state, which recomposes the menu. The error callback logs only its
    // message argument.
    LaunchedEffect(Unit) {
        FirebaseConfig.get(
            "showTranslate",
            { error, message ->
                Log.e("MessageViewComposable", "Failed to get config: $message")
            }
        ) { value ->
            isTranslateEnabled.value = value
        }
    }

    // Reply Bottom Sheet
    if (message != null && showReplyBottomSheet.value) {
        // Both the message and the flag are required. If Reply is pressed while message is null,
        // the flag stays true and the sheet appears as soon as a message arrives.
        ModalBottomSheet(
            onDismissRequest = { showReplyBottomSheet.value = false },
            sheetState = sheetState,
            containerColor = Color(LocalAppCustomResources.current.lightModeFillSecondary),
        ) {
            // Each option calls the caller's lambda and then closes the sheet. itemsMoreThanOne
            // counts every recipient: to=1, cc=1, bcc=0 gives 2, so true, while a single
            // to-address gives false.
            ReplyBottomSheet(
                reply = {
                    onReplyClick(message)
                    showReplyBottomSheet.value = false
                },
                replyAll = {
                    onReplyAllClick(message)
                    showReplyBottomSheet.value = false
                },
                forward = {
                    onForwardClick(message)
                    showReplyBottomSheet.value = false
                },
                itemsMoreThanOne = (message.bcc.size + message.cc.size + message.to.size) > 1
            )
        }
    }

    // Mark As Sheet
    if (showMarkAsSheet.value && message != null) {
        // This is an exact folder-name match. The flag picks notSpam over reportSpam below and is
        // also passed to the sheet.
        val isSpamFolder = envelope.folder == "INBOX/spam"

        // onActionClicked receives an integer code. Whatever code is handled, the sheet closes
        // after the when block.
        MarkAsBottomNavigationSheet(
            themeMode,
            onActionClicked = { action ->
                when (action) {
                    4 -> { // Mark as Important
                        // This toggles the Flagged bit by reading the envelope's flags and writing
                        // the inverse. For example, an important message passes false and clears
                        // the bit. The uid and folder come from message, while the current state
                        // comes from envelope.
                        val isImportant = Envelope.isImportant(envelope.flags)
                        envelopeViewModel.onMessageFlagChange(
                            listOf(message.msguid.toLong()), MessageFlag.Flagged.bit, !isImportant, message.folder
                        )
                    }
                    5 -> { // Spam/Not Spam
                        // Plus or EU-domain accounts, and any external message, report straight
                        // away. Only an internal email on an account that is neither Plus nor EU
                        // opens the dialog instead. The mark-as sheet still closes below, so the
                        // dialog takes its place.
                        val isPlus = envelopeViewModel.isMailPlusAccount(context)
                        val isEuDomain = envelopeViewModel.isEuDomain(context)

                        if (!isPlus && !isEuDomain && envelope.internalEmail) {
                            // Internal email spam - show subscription dialog
                            showInternalEmailSpamDialog.value = true
                        } else {
                            // External email or qualified user - report now. In the spam
                            // folder this row is "Not spam" and reports the message as not spam.
                            val report = if (isSpamFolder) messageViewModel::notSpam else messageViewModel::reportSpam
                            // notSpam and reportSpam take the same arguments, so either reference
                            // can be called here. On success the list is refreshed and the screen
                            // is popped. On failure the error is only logged and the screen stays
                            // open.
                            report(
                                message.folder,
                                message.msguid,
                                {
                                    // The list refresh is started before popBackStack, and both
                                    // run in the composition scope.
                                    coroutineScope.launch {
                                        envelopeViewModel.getEnvelopeList()
                                        navController.popBackStack()
                                    }
                                },
                                { error ->
                                    Log.e("ClosedMessageViewScreen", "Failed to report spam: $error")
                                }
                            )
                        }
                    }
                    else -> { // Mark as Unread/Read
                        // Passing isUnseen as the Seen value inverts the read state. An unread
                        // message gets Seen set to true and becomes read; a read message gets Seen
                        // set to false. For an unread message, removeFromMarkedSeen runs first,
                        // before the flag change.
                        val isUnseen = Envelope.isUnseen(envelope.flags)
                        if (isUnseen) {
                            // Message is unread, so remove from marked seen list
                            envelopeViewModel.removeFromMarkedSeen(message.msguid)
                        }
                        envelopeViewModel.onMessageFlagChange(
                            listOf(message.msguid.toLong()), MessageFlag.Seen.bit, isUnseen, message.folder
                        )
                    }
                }
                showMarkAsSheet.value = false
            },
            labels = labelsListState.labelList,
            onLabelClicked = { label ->
                onLabelMarkAsClick(envelope, label)
                showMarkAsSheet.value = false
            },
            onCancel = { showMarkAsSheet.value = false },
            isSpamFolder = isSpamFolder
        )
    }

    // Internal Email Spam Dialog (Subscription Prompt)
    if (showInternalEmailSpamDialog.value) {
        // Try Plus closes the dialog before handing control to the parent's subscription callback.
        InternalEmailSpamDialog(
            isDarkTheme = isDarkTheme,
            onDismiss = {
                showInternalEmailSpamDialog.value = false
            },
            onTryPlus = {
                showInternalEmailSpamDialog.value = false
                onSubscriptionDialogClick() // Trigger subscription dialog in parent
            }
        )
    }

    // Move To Sheet
    if (showMoveToSheet.value && message != null) {
        // The folder list is read from the view model's state value during composition. The filter
        // drops the message's current folder; for example, a message in INBOX is never offered
        // INBOX as a target.
        val folderList = folderViewModel.folderListState.value.folderList
        val filteredFolderList = folderList.filter { it.fullname != message.folder }

        // The move uses the envelope's uid and folder. The call takes no completion callback, so
        // the sheet closes and the screen pops right away, without waiting for a result.
        MoveToBottomNavigationSheet(
            themeMode,
            onFolderClicked = { folder ->
                envelopeViewModel.moveMessagesInViewModelScope(
                    messageIds = listOf(envelope.msguid),
                    context = context,
                    currentFolder = envelope.folder,
                    targetFolder = folder.fullname
                )
                showMoveToSheet.value = false
                navController.popBackStack()
            },
            folderList = filteredFolderList,
            onCancel = { showMoveToSheet.value = false }
        )
    }

    // Translation Bottom Sheet
    if (showTranslateSheet.value && message != null) {
        // The language is detected from the plain message text each time this branch composes,
        // since the call is not wrapped in remember. The result is passed to the sheet.
        val detectedLanguage = LanguageDetector.detectLanguage(message.messageText)
        ModalBottomSheet(
            onDismissRequest = { showTranslateSheet.value = false },
            sheetState = sheetState,
            containerColor = Color(LocalAppCustomResources.current.lightModeFillSecondary),
        ) {
            // The chosen target language is forwarded to the caller, and the sheet stays open.
            // Only onDismiss or a dismiss request closes it.
            TranslationBottomSheet(
                detectedLanguage = detectedLanguage,
                onTranslateClick = { targetLanguage ->
                    onTranslateClick(targetLanguage)
                },
                onDismiss = { showTranslateSheet.value = false }
            )
        }
    }

    // More Menu Bottom Sheet
    if (showMoreMenu.value) {
        // Each row closes the menu itself. Rows that lead to another sheet set that sheet's flag
        // in the same click.
        ModalBottomSheet(
            onDismissRequest = { showMoreMenu.value = false },
            sheetState = sheetState,
            containerColor = Color(LocalAppCustomResources.current.lightModeFillSecondary),
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.padding(bottom = 32.dp)
            ) {
                // Move
                Row(
                    modifier = Modifier
                        .testTag("message_more_move")
                        .clickable(onClick = {
                            showMoreMenu.value = false
                            showMoveToSheet.value = true
                        })
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = stringResource(id = R.string.move),
                        color = Color(LocalAppCustomResources.current.lightModeLabelPrimary),
                        fontSize = 16.sp
                    )
                }

                // Block (if spam folder and external)
                if (!envelope.internalEmail && envelope.folder == "INBOX/spam") {
                    // This shows only for external mail in the spam folder. The menu closes and
                    // the screen navigates up only inside onSuccess, so the menu stays open until
                    // the block succeeds.
                    Row(
                        modifier = Modifier
                            .clickable(onClick = {
                                messageViewModel.blockSenderOrRecipient(
                                    envelope = envelope,
                                    isSender = true,
                                    onSuccess = {
                                        showMoreMenu.value = false
                                        navController.navigateUp()
                                    }
                                )
                            })
                            .padding(horizontal = 16.dp, vertical = 16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = stringResource(id = R.string.block_sender),
                            color = Color(LocalAppCustomResources.current.lightModeLabelPrimary),
                            fontSize = 16.sp
                        )
                    }
                }

                // Not Spam (if spam folder)
                if (!envelope.internalEmail && envelope.folder == "INBOX/spam") {
                    // This uses the same condition as the block row. The uid here is
                    // envelope.msguid converted to Int, whereas the mark-as path passes
                    // message.msguid. Success closes the menu and navigates up; failure logs and
                    // leaves the menu open.
                    Row(
                        modifier = Modifier
                            .clickable(onClick = {
                                // Report the message as not spam
                                messageViewModel.notSpam(
                                    folder = envelope.folder,
                                    uid = envelope.msguid.toInt(),
                                    onSuccess = {
                                        showMoreMenu.value = false
                                        navController.navigateUp()
                                    },
                                    onFailure = { error ->
                                        Log.e("MessageMoreMenu", "Failed to report not spam: $error")
                                    }
                                )
                            })
                            .padding(horizontal = 16.dp, vertical = 16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = stringResource(id = R.string.not_spam),
                            color = Color(LocalAppCustomResources.current.lightModeLabelPrimary),
                            fontSize = 16.sp
                        )
                    }
                }

                // Translate (if enabled and not internal email)
                if (!envelope.internalEmail && hasGooglePlayServices) {
                    // The row is visible only for external mail on devices with Play Services. It
                    // stays unclickable until the remote flag is true. Translation states are
                    // cleared before the sheet opens, so it starts from reset state.
                    Row(
                        modifier = Modifier
                            .testTag("message_more_translate")
                            .clickable(
                                enabled = isTranslateEnabled.value,
                                onClick = {
                                    showMoreMenu.value = false
                                    messageViewModel.clearTranslationStates()
                                    showTranslateSheet.value = true
                                }
                            )
                            .padding(horizontal = 16.dp, vertical = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = stringResource(id = R.string.translate),
                            color = if (isTranslateEnabled.value) {
                                Color(LocalAppCustomResources.current.lightModeLabelPrimary)
                            } else {
                                // While disabled, the label uses the same colour at half alpha.
                                Color(LocalAppCustomResources.current.lightModeLabelPrimary).copy(alpha = 0.5f)
                            },
                            fontSize = 16.sp
                        )

                        // Soon badge
                        if (!isTranslateEnabled.value) {
                            // The badge shows only while translation is disabled, alongside the
                            // faded label.
                            Box(
                                modifier = Modifier
                                    .background(
                                        color = Color(0xFFFF9800),
                                        shape = RoundedCornerShape(4.dp)
                                    )
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                Text(
                                    text = stringResource(id = R.string.soon),
                                    color = Color.White,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }

                // Print
                if (message != null) {
                    // Printing needs the message body, so the row is hidden while message is null.
                    Row(
                        modifier = Modifier
                            .testTag("message_more_print")
                            .clickable(onClick = {
                                envelopeViewModel.printEmail(context, envelope, message)
                                showMoreMenu.value = false
                            })
                            .padding(horizontal = 16.dp, vertical = 16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = stringResource(id = R.string.print),
                            color = Color(LocalAppCustomResources.current.lightModeLabelPrimary),
                            fontSize = 16.sp
                        )
                    }
                }

                // View source
                Row(
                    modifier = Modifier
                        .testTag("message_more_view_source")
                        .clickable(onClick = {
                            if (message != null) {
                                // The fetch runs only when a message exists, but the source sheet
                                // opens either way and renders whatever EML state the view model
                                // holds.
                                messageViewModel.fetchMessageEml(message.msguid, message.folder)
                            }
                            showMoreMenu.value = false
                            showViewSourceSheet.value = true
                        })
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = stringResource(id = R.string.view_source),
                        color = Color(LocalAppCustomResources.current.lightModeLabelPrimary),
                        fontSize = 16.sp
                    )
                }

                // Show Images (if remote images are blocked)
                if (showRemoteImagesMenuItem) {
                    Row(
                        modifier = Modifier
                            .testTag("message_more_show_remote_images")
                            .clickable(onClick = {
                                showMoreMenu.value = false
                                onShowRemoteImagesClick()
                            })
                            .padding(horizontal = 16.dp, vertical = 16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = stringResource(id = R.string.show_images),
                            color = Color(LocalAppCustomResources.current.lightModeLabelPrimary),
                            fontSize = 16.sp
                        )
                    }
                }
            }
        }
    }

    // Message EML Bottom Sheet
    if (showViewSourceSheet.value) {
        // Both flows are collected only while the source sheet is composed.
        val messageEml = messageViewModel.messageEmlState.collectAsState()
        val isLoading = messageViewModel.isLoadingEml.collectAsState()
        // Dismissing the sheet also clears the stored EML in the view model.
        ModalBottomSheet(
            onDismissRequest = {
                showViewSourceSheet.value = false
                messageViewModel.clearMessageEml()
            },
            sheetState = sheetState,
            containerColor = Color(LocalAppCustomResources.current.lightModeFillSecondary),
        ) {
            // The sheet content fills 90 percent of the available height.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.9f)
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // While the loading flag is true, a spinner is centred in a fixed 200dp box in
                // place of the text.
                if (isLoading.value) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                } else {
                    // Render EML line by line in a monospace font
                    val emlLines = remember(messageEml.value) {
                        // Keyed on the EML text, so the split reruns only when that text changes.
                        // lines() splits on \n, \r\n and \r: "A\r\nB" becomes ["A", "B"]. A null
                        // EML gives an empty list and a blank column.
                        messageEml.value?.lines() ?: emptyList()
                    }
                    LazyColumn {
                        // Each source line is its own lazy item, so only the visible lines of a
                        // long source are composed.
                        items(emlLines.size) { index ->
                            Text(
                                text = emlLines[index],
                                fontFamily = FontFamily.Monospace,
                                fontSize = 12.sp,
                                lineHeight = 16.sp,
                                color = Color(LocalAppCustomResources.current.lightModeLabelPrimary)
                            )
                        }
                    }
                }
            }
        }
    }

    // FloatingBottomBar
    val container = Color(LocalAppCustomResources.current.lightModeFillSecondary)
    // These colours come from the app's custom theme resources. The bar uses the same container
    // colour as the sheets.
    val labelPrimary = Color(LocalAppCustomResources.current.lightModeLabelPrimary)
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Five items are shown in a fixed order: reply, mark as, forward, delete, more.
    FloatingBottomBar(
        containerColor = container,
    ) {
        // Reply
        FloatingBottomBarItem(
            label = stringResource(id = R.string.reply),
            contentColor = labelPrimary,
            onClick = {
                showReplyBottomSheet.value = true
            },
            modifier = Modifier.testTag("message_reply"),
        ) {
            // Reply opens the chooser sheet instead of replying directly.
            Icon(painter = painterResource(id = R.drawable.ic_back_24), contentDescription = null)
        }

        // Mark As
        FloatingBottomBarItem(
            label = stringResource(id = R.string.mark_as),
            contentColor = labelPrimary,
            onClick = {
                showMarkAsSheet.value = true
            },
            modifier = Modifier.testTag("message_mark_as"),
        ) {
            Icon(painter = painterResource(id = R.drawable.ic_label_filled), contentDescription = null)
        }

        // Forward
        FloatingBottomBarItem(
            label = stringResource(id = R.string.forward),
            contentColor = labelPrimary,
            onClick = {
                if (message != null) {
                    // Forward skips the chooser and does nothing while message is null.
                    onForwardClick(message)
                }
            },
            modifier = Modifier.testTag("message_forward"),
        ) {
            Icon(painter = painterResource(id = R.drawable.ic_forward_24), contentDescription = null)
        }

        // Delete
        FloatingBottomBarItem(
            label = stringResource(id = R.string.delete),
            contentColor = labelPrimary,
            onClick = onDeleteClick,
            modifier = Modifier.testTag("message_delete"),
        ) {
            // Delete passes the caller's lambda through unchanged and adds no confirmation step
            // here.
            Icon(painter = painterResource(id = R.drawable.ic_bin), contentDescription = null)
        }

        // More
        FloatingBottomBarItem(
            label = stringResource(id = R.string.more),
            contentColor = labelPrimary,
            onClick = {
                showMoreMenu.value = true
            },
            modifier = Modifier.testTag("message_more"),
        ) {
            // More opens the menu sheet, whose rows depend on folder, internal-email status, Play
            // Services, the remote flag and the message.
            Icon(painter = painterResource(id = R.drawable.ic_dots), contentDescription = null)
        }
    }
}
