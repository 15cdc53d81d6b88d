/*
 * Builds the mail compose screen and its dialogs, attachment pickers, send bar and recipient and
 * subject fields. ComposableLayout keeps each dialog and picker flag as a remembered MutableState
 * holder. It hands the holders to the bottom bar and form content, which raise them, and it shows
 * the matching dialog, picker or recorder while a flag is true. Navigation events and snackbar
 * messages come from view model flows that are collected once while the screen is composed.
 * BottomBar runs sending: an isSending flag and a Mutex are passed to sendEmail, and
 * SafeIconButton adds a time cooldown to the send tap. The recipient and subject wrappers connect
 * view model state to shared field widgets, and vibrate gives click haptics on Android Q and
 * newer.
 */
package lv.inbox.v2.compose.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import lv.inbox.mailapp.R
import lv.inbox.mailapp.rest.model.Alias
import lv.inbox.mailapp.theme.LocalAppCustomResources
import lv.inbox.mailapp.theme.localAppCustomResources
import lv.inbox.mailapp.util.StringUtils
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.compose.data.ComposeViewModel
import lv.inbox.v2.compose.data.EmailType
import lv.inbox.v2.compose.data.VoiceRecorderViewModel
import lv.inbox.v2.compose.data.vibrator
import lv.inbox.v2.compose.ui.attachment.AttachmentRow
import lv.inbox.v2.compose.ui.attachment.AttachmentSheetDialog
import lv.inbox.v2.compose.ui.attachment.CameraShow
import lv.inbox.v2.compose.ui.attachment.DocumentPickerShow
import lv.inbox.v2.compose.ui.attachment.ImageGalleryShow
import lv.inbox.v2.compose.ui.attachment.VoiceRecorder
import lv.inbox.v2.compose.ui.emailwidget.AutoEmailField
import lv.inbox.v2.filepicker.data.PickerType
import lv.inbox.v2.settings.SettingsViewModel
import lv.inbox.v2.webdav.viewmodel.WebDavViewModel.Companion.EMAIL_ATTACHMENT_SIZE_LIMIT


// Compose screen: its dialogs, attachment pickers and the scaffold holding the message form.
@SuppressLint("StateFlowValueCalledInComposition")
@Composable
fun ComposableLayout(
    composeViewModel: ComposeViewModel,
    voiceRecorderViewModel: VoiceRecorderViewModel,
    permissionViewModel: PermissionViewModel,
    settingsViewModel: SettingsViewModel = hiltViewModel(),
    imageGalleryLauncher: ActivityResultLauncher<PickVisualMediaRequest>,
    onTakePhoto: () -> Unit,
    documentLauncher: ActivityResultLauncher<Array<String>>,
    navController: NavController,
    onSaveDraft: () -> Unit,
    onShowCloudPicker: () -> Unit = {},
) {
    val context = LocalContext.current
    // Each flag is kept as a MutableState object, not a delegated property, so the same holder can
    // be passed to child composables that set it. Reading .value here recomposes this screen when
    // a child flips it.
    var isValidateFromShown = remember { mutableStateOf(false) }
    var isEmptySubjectShown = remember { mutableStateOf(false) }
    var isBackPressDialogShown = remember { mutableStateOf(false) }
    var isExceedSizeShown = remember { mutableStateOf(false) }

    // The system back gesture never leaves the screen directly while this is composed. It only
    // opens the save-or-discard dialog, and that dialog's buttons do the leaving.
    BackHandler { isBackPressDialogShown.value = true }

    // The toast is raised during composition. The effect then lowers this flag, so the branch
    // leaves composition. It also closes the back dialog, so that dialog is not left over the size
    // warning.
    if (isExceedSizeShown.value) {
        MessageExceedSize(composeViewModel)
        LaunchedEffect(Unit) {
            isBackPressDialogShown.value = false
            isExceedSizeShown.value = false
        }
    }

    val keyboard = LocalSoftwareKeyboardController.current
    // Runs once for the life of this composition. NavEventCollector gets the nav controller and
    // the keyboard controller, which may be null when no software keyboard controller is provided,
    // so navigation the view model asks for runs here.
    LaunchedEffect(Unit) {
        composeViewModel.getNavEvents().collect(NavEventCollector(navController, keyboard))
    }

    // Keyed on the attachment list, so this runs on first composition and again whenever that
    // value changes. If the total is over the limit, for example because an added file pushed it
    // past EMAIL_ATTACHMENT_SIZE_LIMIT, the size toast is raised.
    LaunchedEffect(composeViewModel.attachmentState.composeAttachment) {
        if (!composeViewModel.isValidAttachmentSize()) {
            isExceedSizeShown.value = true
        }
    }

    // Save-or-discard dialog. Discard hides the keyboard before telling the view model to drop the
    // draft and popping the back stack, so the keyboard is not left open over the previous screen.
    if (isBackPressDialogShown.value) {
        AlertDialog(
            onDismissRequest = { isBackPressDialogShown.value = false },
            title = {
                Text(
                    text = stringResource(id = R.string.save_draft),
                    style = lv.inbox.mailapp.theme.Typography.headlineSmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(localAppCustomResources.current.onSurface),
                )
            },
            text = {
                Text(
                    text = stringResource(id = R.string.you_have_unsaved_changes),
                    textAlign = TextAlign.Center,
                    style = lv.inbox.mailapp.theme.Typography.bodyLarge,
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(localAppCustomResources.current.onSurface),
                )
            },
            containerColor = Color(localAppCustomResources.current.dialogBackGround),
            confirmButton = {
                Button(
                    modifier = Modifier.testTag("compose_save_draft"),
                    onClick = {
                        isBackPressDialogShown.value = false
                        if (composeViewModel.isValidAttachmentSize()) {
                            // The draft is saved only when the attachments fit the size limit. The
                            // dialog flag was lowered first, so in both branches the dialog
                            // closes, and an oversized draft leaves the user on the screen with
                            // the size toast.
                            vibrate(vibrator(context))
                            onSaveDraft()
                        } else {
                            isExceedSizeShown.value = true
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(id = R.color.inbox_company_red)
                    )
                ) {
                    Text(
                        text = stringResource(id = R.string.save_draft),
                        style = lv.inbox.mailapp.theme.Typography.bodyMedium,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        color = Color.White
                    )
                }
            },
            dismissButton = {
                OutlinedButton(
                    modifier = Modifier
                        .wrapContentSize()
                        .testTag("compose_discard"),
                    shape = RoundedCornerShape(50),
                    border = BorderStroke(1.dp, Color(localAppCustomResources.current.lightModeMainDefault)),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color(localAppCustomResources.current.lightModeMainDefault)
                    ),
                    onClick = {
                        isBackPressDialogShown.value = false
                        keyboard?.hide()
                        composeViewModel.discardDraft()
                        navController.popBackStack()
                    }
                ) {
                    Text(
                        stringResource(id = R.string.discard_draft),
                        style = lv.inbox.mailapp.theme.Typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        color = Color(localAppCustomResources.current.lightModeMainDefault)
                    )
                }
            },
            modifier = Modifier.wrapContentSize()
        )
    }

    // Passed to BottomBarContent as showAttachmentPicker. This function never reads it itself.
    var isAttachmentPickerShown = remember { mutableStateOf(false) }

    // Informational dialog. Its only button and any dismissal just lower the flag.
    if (isValidateFromShown.value) {
        AlertDialog(
            title = { Text(text = stringResource(id = R.string.validate_from_title)) },
            text = { Text(text = stringResource(id = R.string.validate_from_message)) },
            containerColor = Color(localAppCustomResources.current.dialogBackGround),
            onDismissRequest = { isValidateFromShown.value = false },
            confirmButton = {
                Button(onClick = { isValidateFromShown.value = false }) {
                    Text(stringResource(id = R.string.cool))
                }
            }
        )
    }

    // Raised through the emptySubject holder given to BottomBarContent. Confirm starts the send
    // and pops the back stack right away without waiting for the result. Back only closes the
    // dialog and leaves the form as it was.
    if (isEmptySubjectShown.value) {
        AlertDialog(
            onDismissRequest = { isEmptySubjectShown.value = false },
            title = {
                Text(
                    text = stringResource(id = R.string.no_subject_description),
                    style = lv.inbox.mailapp.theme.Typography.headlineSmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(localAppCustomResources.current.onSurface),
                )
            },
            text = {
                Text(
                    text = stringResource(id = R.string.send_without_subject_message),
                    textAlign = TextAlign.Center,
                    style = lv.inbox.mailapp.theme.Typography.bodyLarge,
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(localAppCustomResources.current.onSurface),
                )
            },
            confirmButton = {
                Button(
                    modifier = Modifier.testTag("compose_send_without_subject"),
                    onClick = {
                        isEmptySubjectShown.value = false
                        composeViewModel.sendMessage(context)
                        navController.popBackStack()
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(id = R.color.inbox_company_red)
                    )
                ) {
                    Text(
                        text = stringResource(id = R.string.send_confirm_button),
                        style = lv.inbox.mailapp.theme.Typography.bodyLarge,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        color = Color.White,
                    )
                }
            },
            dismissButton = {
                OutlinedButton(
                    modifier = Modifier.wrapContentSize(),
                    shape = RoundedCornerShape(50),
                    border = BorderStroke(1.dp, Color(localAppCustomResources.current.lightModeMainDefault)),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color(localAppCustomResources.current.lightModeMainDefault)
                    ),
                    onClick = { isEmptySubjectShown.value = false }
                ) {
                    Text(
                        text = stringResource(id = R.string.back_button),
                        style = lv.inbox.mailapp.theme.Typography.bodyLarge,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        color = Color(localAppCustomResources.current.lightModeMainDefault)
                    )
                }
            },
            modifier = Modifier.wrapContentSize()
        )
    }


    if (isValidateFromShown.value) {
        AlertDialog(
            title = { Text(text = stringResource(id = R.string.validate_from_title)) },
            text = { Text(text = stringResource(id = R.string.validate_from_message)) },
            onDismissRequest = { isValidateFromShown.value = false },
            confirmButton = {
                Button(onClick = { isValidateFromShown.value = false }) {
                    Text(stringResource(id = R.string.cool))
                }
            }
        )
    }

    var isVoiceRecordingClicked = remember { mutableStateOf(false) }
    var isCameraClicked = remember { mutableStateOf(false) }
    var isImageGalleryClicked = remember { mutableStateOf(false) }
    var isDocumentClicked = remember { mutableStateOf(false) }
    // One host is shared by view model messages, the voice recorder and the contact-sync prompts.
    // showSnackbar suspends until its message is dismissed, so messages are shown one after
    // another and never overlap.
    val snackbarHostState = remember { SnackbarHostState() }
    var isStoragePermissionChecked = remember { mutableStateOf(false) }

    // Each message is taken from the flow only after the previous snackbar is dismissed, because
    // showSnackbar suspends in the collector.
    LaunchedEffect(Unit) {
        composeViewModel.snackbarMessages.collect { message ->
            snackbarHostState.showSnackbar(message)
        }
    }

    // A storage permission request is made only below Android R, and only while the permission is
    // not granted. On R and newer, raising this flag just plays the haptic.
    if (isStoragePermissionChecked.value) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !permissionViewModel.storagePermissionGranted.value) {
            permissionViewModel.requestPermission(
                listOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            )
        }

        // A LaunchedEffect(Unit) inside a conditional branch starts once each time the branch
        // enters composition. The haptic therefore plays once per raise of the flag, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            vibrate(vibrator(context))
        }
    }


    // The picker gets the launcher and a callback that lowers the flag. Nothing else in this
    // function lowers it.
    if (isDocumentClicked.value) {
        LaunchedEffect(Unit) {
            vibrate(vibrator(context))
        }

        DocumentPickerShow(documentLauncher) {
            isDocumentClicked.value = false
        }
    }

    // Without camera permission the effect requests it and lowers the flag, so the user must tap
    // camera again after granting. The camera is shown only when permission was already granted
    // when this branch composed.
    if (isCameraClicked.value) {
        if (!permissionViewModel.cameraPermissionGranted.value) {
            LaunchedEffect(Unit) {
                permissionViewModel.requestPermission(listOf(Manifest.permission.CAMERA))
                isCameraClicked.value = false
            }
        } else {
            LaunchedEffect(Unit) {
                // Logs one screen_view analytics event per opening of the camera, together with
                // the haptic.
                Firebase.analytics.logEvent(
                    FirebaseAnalytics.Event.SCREEN_VIEW,
                    bundleOf(
                        FirebaseAnalytics.Param.SCREEN_NAME to "CameraShowScreen",
                        FirebaseAnalytics.Param.SCREEN_CLASS to "CameraShowScreen"
                    )
                )
                vibrate(vibrator(context))
            }

            // Keyed on the keyboard controller, so CameraShow gets the same callback across
            // recompositions. Closing lowers the flag and brings the keyboard back.
            val onCameraClick = remember(keyboard) {
                {
                    isCameraClicked.value = false
                    keyboard?.show()
                }
            }
            CameraShow(composeViewModel, onCameraClick, permissionViewModel, onTakePhoto)
        }
    }

    // No permission check is made here, unlike the camera branch. The permission view model is
    // passed to ImageGalleryShow together with the gallery launcher.
    if (isImageGalleryClicked.value) {
        LaunchedEffect(Unit) {
            Firebase.analytics.logEvent(
                FirebaseAnalytics.Event.SCREEN_VIEW,
                bundleOf(
                    FirebaseAnalytics.Param.SCREEN_NAME to "OnImageGalleryOpen",
                    FirebaseAnalytics.Param.SCREEN_CLASS to "OnImageGalleryOpen"
                )
            )
            vibrate(vibrator(context))
        }

        val onImageGalleryClick = remember(keyboard) {
            {
                isImageGalleryClicked.value = false
                keyboard?.show()
            }
        }
        ImageGalleryShow(composeViewModel, onImageGalleryClick, permissionViewModel, imageGalleryLauncher)
    }

    // Used below as the scaffold's content insets, so the form's padding follows the soft keyboard
    // as it opens and closes.
    val ime = WindowInsets.ime

    Scaffold(
        modifier = Modifier.fillMaxWidth(),
        bottomBar = {
            BottomBarColumn {
                // BottomBarContent returns a composable lambda that is invoked at once. It gets
                // the flag holders themselves, so taps in the bar raise the flags this function
                // watches.
                BottomBarContent(
                    composeViewModel = composeViewModel,
                    onShowCloudPicker = onShowCloudPicker,
                    navController = navController,
                    onCameraClick = isCameraClicked,
                    onImageGalleryClick = isImageGalleryClicked,
                    onDocumentClick = isDocumentClicked,
                    onVoiceRecordingClick = isVoiceRecordingClicked,
                    checkStoragePermission = isStoragePermissionChecked,
                    showAttachmentPicker = isAttachmentPickerShown,
                    exceedSizeShow = isExceedSizeShown,
                    emptySubject = isEmptySubjectShown
                )()
            }
        },
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState)
        },
        floatingActionButton = {
            if (isVoiceRecordingClicked.value) {
                // The recorder sits in the floating action button slot. Its close callback lowers
                // the flag, which removes it.
                LaunchedEffect(Unit) {
                    vibrate(vibrator(context))
                }
                VoiceRecorder(
                    composeViewModel,
                    voiceRecorderViewModel,
                    permissionViewModel,
                    snackbarHostState
                ) {
                    isVoiceRecordingClicked.value = false
                }
            }
        },
        contentWindowInsets = ime
    ) { paddingValues ->
        val contactPermissionGranted by permissionViewModel.contactPermissionGranted.collectAsState()
        // Compared below with == false, so only an explicit false counts as sync being off.
        val isContactSyncON by settingsViewModel.isContactSyncOn.collectAsState()
        val contactSyncSheetLastShown by settingsViewModel.contactSyncSheetLastShown.collectAsState()
        // Set when the permission is requested after the user taps Allow. The block further down
        // turns sync on once the grant arrives, and then clears this flag.
        var contactSyncSheetPending by remember { mutableStateOf(false) }
        // Makes sure the contact permission is requested at most once while this content stays
        // composed. A later Allow without permission shows the toast instead.
        val contactSyncSheetShown = remember { mutableStateOf(false) }
        val coroutineScope = rememberCoroutineScope()
        val activity = context as? Activity
        val showSyncingContactsSnack: () -> Unit = {
            coroutineScope.launch {
                snackbarHostState.showSnackbar(context.getString(R.string.syncing_contacts))
            }
        }
        // There are three outcomes. With permission, sync is turned on and a syncing snackbar is
        // shown. Without permission, with an Activity and no earlier request, the permission is
        // requested and marked pending. In every other case a toast says the permission is
        // required.
        val handleContactSyncAllow: () -> Unit = {
            if (contactPermissionGranted) {
                settingsViewModel.setContactSyncOn(true)
                showSyncingContactsSnack()
            } else if (activity != null && !contactSyncSheetShown.value) {
                contactSyncSheetShown.value = true
                contactSyncSheetPending = true
                permissionViewModel.requestPermission(listOf(Manifest.permission.READ_CONTACTS))
            } else {
                Toast.makeText(context, R.string.contact_permission_required, Toast.LENGTH_SHORT).show()
            }
        }
        // The snackbar stays up for the long duration with an Allow action. showSnackbar returns
        // ActionPerformed only when Allow is tapped, so a timeout or a swipe away does nothing.
        val showContactSyncSnackbar: () -> Unit = {
            coroutineScope.launch {
                val result = snackbarHostState.showSnackbar(
                    message = context.getString(R.string.contact_sync_message),
                    actionLabel = context.getString(R.string.allow),
                    duration = SnackbarDuration.Long
                )
                if (result == SnackbarResult.ActionPerformed) {
                    handleContactSyncAllow()
                }
            }
        }
        // Reruns whenever the permission, the sync setting or the last-shown time changes. The
        // prompt appears only without permission, with sync explicitly off, and when the view
        // model decides the last-shown time allows it.
        LaunchedEffect(
            contactPermissionGranted,
            isContactSyncON,
            contactSyncSheetLastShown
        ) {
            if (!contactPermissionGranted && isContactSyncON == false &&
                composeViewModel.shouldShowContactSyncPrompt(contactSyncSheetLastShown)
            ) {
                // Storing the time before prompting changes one of the effect's keys, so the
                // effect runs again with the new timestamp. Whether it prompts again then is
                // decided by shouldShowContactSyncPrompt.
                settingsViewModel.setContactSyncSheetLastShown(System.currentTimeMillis())
                showContactSyncSnackbar()
            }
        }

        // Once the contact permission arrives after the user allowed syncing, turn syncing on
        if (contactSyncSheetPending && contactPermissionGranted) {
            // Runs once when the pending request is granted. Clearing the pending flag removes
            // this branch, so sync is turned on only once.
            LaunchedEffect(Unit) {
                settingsViewModel.setContactSyncOn(true)
                showSyncingContactsSnack()
                contactSyncSheetPending = false
            }
        }

        // Passed to the form content as its showExtendedContact holder. It is not read here.
        val contactSheetOpen = remember { mutableStateOf(false) }

        // Handed to the form as the callback that asks for the contact-sync prompt. It shows the
        // same Allow snackbar as the automatic prompt.
        val onRequestContactSyncSheet = remember(showContactSyncSnackbar) {
            { showContactSyncSnackbar() }
        }

        val outOfComposeView by composeViewModel.isOutOfComposeView.collectAsState()
        val isComposeFirstRun by composeViewModel.iscomposeFirstRun.collectAsState()

        // Once the view model reports the screen is out of compose view, nothing more of the
        // scaffold body is composed. The contact-sync effects above are declared before this
        // return, so they are still composed.
        if (outOfComposeView) return@Scaffold

        // The form scrolls vertically inside the scaffold padding, which includes the IME insets.
        val scrollState = rememberScrollState()

        MainColumn(
            modifier = Modifier
                .padding(paddingValues)
                .verticalScroll(scrollState)
        ) {
            // A new content object is built on each recomposition. The sync setting is passed
            // through rememberUpdatedState, so the content always reads the latest value through
            // the same State.
            ComposableLayoutContent(
                composeViewModel = composeViewModel,
                permissionViewModel = permissionViewModel,
                onRequestContactSyncSheet = onRequestContactSyncSheet,
                onBackPressDialogShow = isBackPressDialogShown,
                showExtendedContact = contactSheetOpen,
                isContactSyncOn = rememberUpdatedState(isContactSyncON)
            ).Content()
        }
    }
}


// Bottom bar of the compose screen: a divider line on top, the attachment button and the send button.
@Composable
fun SendBottomBar(
    onShowAttachmentClick: () -> Unit,
    onSendClick: () -> Unit,
    enableSend: Boolean = false,
    isSending: Boolean = false
) {
    // Drives both the button's enabled state and its icon tint. Send is enabled only when the
    // caller allows it and no send is running.
    val actualSendEnabled = enableSend && !isSending

    val borderColor = Color(localAppCustomResources.current.darkModeLabelTertiary)

    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.End,
        modifier = Modifier
            .drawBehind {
                // 1.dp is converted with the current density. At a density of 2.75, for example,
                // the line along the top edge is 2.75 px thick and spans the full row width.
                val strokeWidth = 1.dp.toPx()
                drawLine(
                    color = borderColor,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = strokeWidth
                )
            }
    ) {
        // The weighted spacer takes all the free width, which pushes the fixed 100 dp box of
        // buttons to the end of the row.
        Spacer(modifier = Modifier.weight(1f))
        Box(modifier = Modifier
            .width(100.dp)
            .padding(start = 1.dp), contentAlignment = Alignment.TopStart) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.End
            ) {
                // The attachment button stays enabled even while a send is running.
                IconButton(
                    enabled = true,
                    onClick = { onShowAttachmentClick() },
                    modifier = Modifier.testTag("compose_attach")
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.news_paperclip),
                        contentDescription = "Attach file",
                    )
                }
                // Here we DO want to make the content different based on enabled state
                SafeIconButton(
                    onClick = onSendClick,
                    enabled = actualSendEnabled,
                    modifier = Modifier.testTag("compose_send")
                ) {
                    // Color.Unspecified keeps the drawable's own colors. The icon turns gray only
                    // while send is disabled.
                    Icon(
                        painter = painterResource(id = R.drawable.send_red),
                        contentDescription = "Send message",
                        modifier = Modifier
                            .width(24.dp)
                            .height(24.dp),
                        tint = if (actualSendEnabled) Color.Unspecified
                            else Color.Gray
                    )
                }
            }
        }

    }

}


/**
 * Bottom bar with a fading attachment sheet above the send row. Each sheet choice calls the
 * matching callback from the caller and closes the sheet. Send starts only when the To list is not
 * empty, and it is guarded against a second start while one is running.
 */
@SuppressLint("RememberReturnType")
@Composable
fun BottomBar(
    composeViewModel: ComposeViewModel,
    onCameraClick: () -> Unit,
    onImageGalleryClick: () -> Unit,
    onDocumentClick: () -> Unit,
    onVoiceRecordingClick: () -> Unit,
    onShowAttachmentPicker: () -> Unit,
    onFromCloudClick: () -> Unit,
    exceedSizeShow: () -> Unit,
    emptySubject: () -> Unit,
    navController: NavController
) {


    // A local open flag that the paperclip button toggles. The caller is also told through
    // onShowAttachmentPicker.
    var showAttachmentPicker by remember { mutableStateOf(false) }
    // Moves linearly between 0 and 1 over 200 ms. The value is used as the sheet's alpha.
    val animationProgressPicker by animateFloatAsState(
        targetValue = if (showAttachmentPicker) 1f else 0f,
        animationSpec = tween(durationMillis = 200, easing = LinearEasing),
        label = ""
    )

    // The sheet stays composed while the progress is above zero, so closing fades it out over 200
    // ms instead of removing it at once. For example, about 100 ms after closing its alpha is near
    // 0.5, and at 0 it leaves composition.
    if (animationProgressPicker != 0f) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 0.dp),
            contentAlignment = Alignment.CenterEnd
        ) {
            // Camera, gallery and document also report through onShowAttachmentPicker, but cloud
            // and voice do not. Any other picker type is ignored and the sheet stays open.
            AttachmentSheetDialog(Modifier.graphicsLayer { alpha = animationProgressPicker }, clickedType = { pickerType ->
                when (pickerType){
                    PickerType.Camera -> {
                        onCameraClick.invoke()
                        onShowAttachmentPicker.invoke()
                        showAttachmentPicker = false

                    }

                    is PickerType.ImageGallery -> {
                        onImageGalleryClick.invoke()
                        onShowAttachmentPicker.invoke()
                        showAttachmentPicker = false
                    }

                    is PickerType.Document -> {
                        onDocumentClick.invoke()
                        onShowAttachmentPicker.invoke()
                        showAttachmentPicker = false
                    }

                    is PickerType.FromCloud -> {
                        onFromCloudClick.invoke()
                        showAttachmentPicker = false
                    }
                    is PickerType.VoiceRecorder -> {
                        onVoiceRecordingClick.invoke()
                        showAttachmentPicker = false
                    }

                    else -> {

                    }
                }
            })
        }
    }

    // Fixed 15 dp gap between the attachment sheet area and the send row.
    Spacer(modifier = Modifier
        .fillMaxWidth()
        .height(15.dp))

    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    var isSending by remember { mutableStateOf(false) }
    // Remembered with this bar, so every send started from it passes the same Mutex to sendEmail.
    val mutex = remember { Mutex() }
    /**
     * Cannot Click when is sending
     */
    SendBottomBar(onShowAttachmentClick = {
        vibrate(vibrator(context))
        showAttachmentPicker = !showAttachmentPicker
        onShowAttachmentPicker.invoke()
    }, onSendClick = {
        vibrate(vibrator(context))

        if (isSending) return@SendBottomBar
        coroutineScope.launch {
            // The To chips are read from the view model's current value at tap time, not from a
            // value captured when the bar was composed.
            val toAddresses = composeViewModel.emailsState.value.toEmailChips
            // Raised before the recipient check. Only the onSendFinished callback passed to
            // sendEmail lowers it again. While it is raised, the early return and the disabled
            // send button both stop further sends.
            isSending = true
            if (toAddresses.isNotEmpty()) {
                sendEmail(
                    mutex = mutex,
                    context = context,
                    composeViewModel = composeViewModel,
                    onExceedsMaximumSize = { exceedSizeShow.invoke() },
                    onEmptySubject = { emptySubject.invoke() },
                    navController = navController,
                    onSendFinished = { isSending = false }
                )
            }

        }
    }, enableSend = !isSending && composeViewModel.emailsState.value.toEmailChips.isNotEmpty(),isSending)
}


// Compose layout functions: the bottom bar and main column layouts,
// the message size toast and the alias field wrapper.

@Composable
fun BottomBarColumn(
    content: @Composable () -> Unit
) {
    // union keeps the larger inset on each side. With a 300 dp keyboard and a 48 dp navigation bar
    // the bottom padding is 300 dp, and with the keyboard hidden it is 48 dp.
    val insets = WindowInsets.ime.union(WindowInsets.navigationBars)
        .asPaddingValues()

    val bottomPadding = insets.calculateBottomPadding()
    // The background is applied before the padding, so the bar color also fills the padded area
    // behind the keyboard or navigation bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .background(Color(LocalAppCustomResources.current.bottomBarBackGround))
            .padding(bottom = bottomPadding),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}

/**
 * Shows a long toast with the current attachment total next to EMAIL_ATTACHMENT_SIZE_LIMIT, both
 * formatted by bytesToHumanReadable. It runs on each composition of this function, so the caller
 * removes it after one effect.
 */
@Composable
fun MessageExceedSize(composeViewModel: ComposeViewModel) {
    val toastSizeLimitReached = stringResource(R.string.message_size_limit)
    // Limit shown to the user: 50 MiB
    Toast.makeText(
        LocalContext.current,
        toastSizeLimitReached + " " + StringUtils.bytesToHumanReadable(
            composeViewModel.attachmentSize(
                attachments = composeViewModel.attachmentState.composeAttachment
            )
        ) + " of " + StringUtils.bytesToHumanReadable(EMAIL_ATTACHMENT_SIZE_LIMIT),
        Toast.LENGTH_LONG
    ).show()
}

@Composable
fun MainColumn(modifier: Modifier, content: @Composable () -> Unit) {
    // The caller's modifier comes first and fillMaxWidth is added after it. Padding and scrolling
    // set by the caller therefore apply before the width.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}

@Composable
fun Alias(viewModel: ComposeViewModel) {
    // Delegates straight to AliasField with the same view model.
    AliasField(viewModel)
}


// Composable entry points for the To, Cc and Bcc recipient fields. Each one
// wires the view model's recipient state and the back and contact-sync
// callbacks into the shared AutoEmailField widget. Cc and Bcc are only shown
// while the extended recipient list is open.
@Composable
fun ToField(
    composeViewModel: ComposeViewModel,
    showExtendedContact: (Boolean) -> Unit,
    onBackClick: () -> Unit,
    permissionViewModel: PermissionViewModel,
    isContactSyncOn: Boolean,
    onRequestContactSync: () -> Unit
) {

    // The To field is always shown. Its second callback writes _showExtendedRecipient directly,
    // and CcField and BccField collect that flow, so the To field controls whether Cc and Bcc
    // appear.
    EmailType.TO.let { type ->
        AutoEmailField(
            type,
            composeViewModel,
            { showExtendedContact(it) },
            { composeViewModel._showExtendedRecipient.value = it },
            { onBackClick() },
            permissionViewModel,
            isContactSyncOn,
            onRequestContactSync,
        )
    }
}

@Composable
fun CcField(
    composeViewModel: ComposeViewModel,
    showExtendedContact: (Boolean) -> Unit,
    onBackClick: () -> Unit,
    permissionViewModel: PermissionViewModel,
    isContactSyncOn: Boolean,
    onRequestContactSync: () -> Unit
) {
    // Only an explicit true shows the field. False or null hides it.
    val showExtendedRecipient = composeViewModel.showExtendedRecipient.collectAsState().value
    if (showExtendedRecipient == true) {
        EmailType.CC.let { type ->
            AutoEmailField(
                type,
                composeViewModel,
                { showExtendedContact(it) },
                { composeViewModel._showExtendedRecipient.value = it },
                { onBackClick() },
                permissionViewModel,
                isContactSyncOn,
                onRequestContactSync,
            )
        }
    }
}

@Composable
fun BccField(
    composeViewModel: ComposeViewModel,
    showExtendedContact: (Boolean) -> Unit,
    onBackClick: () -> Unit,
    permissionViewModel: PermissionViewModel,
    isContactSyncOn: Boolean,
    onRequestContactSync: () -> Unit
) {
    // Uses the same visibility rule as Cc, so Cc and Bcc appear and disappear together.
    val showExtendedRecipient = composeViewModel.showExtendedRecipient.collectAsState().value
    if (showExtendedRecipient == true) {
        EmailType.BCC.let { type ->
            AutoEmailField(
                type,
                composeViewModel,
                { showExtendedContact(it) },
                { composeViewModel._showExtendedRecipient.value = it },
                { onBackClick() },
                permissionViewModel,
                isContactSyncOn,
                onRequestContactSync,
            )
        }
    }
}


@Composable
fun SubjectField(composeViewModel: ComposeViewModel) {
    // Each edit goes to setSubject and returns through the subjectText flow. The overload that
    // takes the text therefore always shows the view model's value.
    val subject by composeViewModel.subjectText.collectAsState()
    SubjectField(subject = subject) { composeViewModel.setSubject(it) }
}

@Composable
fun AttachmentField(composeViewModel: ComposeViewModel) {
    // The attachment row is composed only when there is at least one attachment.
    if (composeViewModel.attachmentState.composeAttachment.isNotEmpty()) {
        AttachmentRow(composeViewModel)
    }
}

@Composable
@Preview
fun SendBottomBarPreview() {
    // The default arguments leave send disabled, so the preview shows the gray send icon.
    SendBottomBar({}, {})
}

@Composable
fun SafeIconButton(
    onClick: () -> Unit,
    cooldownMillis: Long = 1000L,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Starts at 0, so the first click always passes the cooldown check.
    var lastClickTime by remember { mutableStateOf(0L) }

    IconButton(
        onClick = {
            val now = System.currentTimeMillis()
            // check button enable /disable and Cooldown guard
            if (enabled && now - lastClickTime > cooldownMillis) {
                lastClickTime = now
                onClick()
            }
        },
        modifier = modifier,
        enabled = enabled,
        content = content
    )
}


@Composable
@Preview
fun AliasPreview() {
    val aliasState = Alias()
}

/**
 * Below Android Q this returns without vibrating. EFFECT_CLICK is a predefined system effect, so
 * its length and strength are set by the device.
 */
fun vibrate(vibrator: Vibrator) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val vibrationEffect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
        vibrator.cancel() // Ensure we can't stack effects
        vibrator.vibrate(vibrationEffect)
    }
}
