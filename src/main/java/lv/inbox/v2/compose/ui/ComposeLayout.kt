package lv.inbox.v2.compose.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.launch
import lv.inbox.mailapp.R
import lv.inbox.mailapp.theme.localAppCustomResources
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.compose.data.ComposeViewModel
import lv.inbox.v2.compose.data.VoiceRecorderViewModel
import lv.inbox.v2.compose.data.vibrator
import lv.inbox.v2.compose.ui.attachment.CameraShow
import lv.inbox.v2.compose.ui.attachment.DocumentPickerShow
import lv.inbox.v2.compose.ui.attachment.ImageGalleryShow
import lv.inbox.v2.compose.ui.attachment.VoiceRecorder
import lv.inbox.v2.settings.SettingsViewModel

// Compose screen: its dialogs, attachment pickers and the scaffold holding the message form.
@SuppressLint("StateFlowValueCalledInComposition")
@Composable
fun ComposableLayout(
    composeViewModel: ComposeViewModel,
    timerViewModel: VoiceRecorderViewModel,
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
    // These flags use remember, not rememberSaveable, so any open dialog or picker is closed again
    // after a configuration change. They are passed as MutableState so the bottom bar and main
    // column can set them.
    var isValidateFromShown = remember { mutableStateOf(false) }
    var isEmptySubjectShown = remember { mutableStateOf(false) }
    var isBackPressDialogShown = remember { mutableStateOf(false) }
    var isExceedSizeShown = remember { mutableStateOf(false) }

    // System back never leaves the screen directly. It always opens the save/discard dialog, and
    // leaving happens only through one of that dialog's choices.
    BackHandler { isBackPressDialogShown.value = true }

    // The effect clears both flags after the first composition. MessageExceedSize therefore stays
    // composed only until the next recomposition, and any open back-press dialog is closed at the
    // same time.
    if (isExceedSizeShown.value) {
        MessageExceedSize(composeViewModel)
        LaunchedEffect(Unit) {
            isBackPressDialogShown.value = false
            isExceedSizeShown.value = false
        }
    }

    val keyboard = LocalSoftwareKeyboardController.current
    LaunchedEffect(Unit) {
        // The collector is started once and lives as long as the composable. Recompositions do not
        // restart it, so events are not collected twice.
        composeViewModel.navEvents.collect { event ->
            when (event) {
                NavEvent.CloseToInbox -> {
                    // The keyboard is hidden before leaving so it does not stay open over the next
                    // destination.
                    keyboard?.hide()
                    navController.navigate(Destination.Inbox.route)
                }
                NavEvent.CloseToCompose -> {
                    keyboard?.hide()
                    navController.navigate(Destination.Compose.route)
                }
                is NavEvent.OpenEmailView -> {
                    navController.navigate(
                        Destination.EmailView.createRoute(
                            userId = event.userId,
                            userName = event.userName,
                            messageId = event.messageId,
                            threadTopicHash = event.threadTopicHash
                        )
                    )
                }
                NavEvent.OpenSettings -> navController.navigate(Destination.Settings.route)
                is NavEvent.OpenComposeWithData -> {
                    // Only the compose route is opened here. The event's data is not passed on
                    // from this screen.
                    navController.navigate(Destination.Compose.route)
                }
            }
        }
    }

    // The key is the attachment value read during composition. The size check reruns each time it
    // changes to an unequal value, and an oversize result shows the exceed-size notice.
    LaunchedEffect(composeViewModel.attachmentState.composeAttachment) {
        if (!composeViewModel.isValidAttachmentSize()) {
            isExceedSizeShown.value = true
        }
    }

    if (isBackPressDialogShown.value) {
        AlertDialog(
            onDismissRequest = { isBackPressDialogShown.value = false },
            title = {
                Text(
                    text = stringResource(id = R.string.save_draft),
                    style = lv.inbox.mailapp.theme.Typography.headlineSmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                    color = androidx.compose.ui.graphics.Color(localAppCustomResources.current.onSurface),
                )
            },
            text = {
                Text(
                    text = stringResource(id = R.string.you_have_unsaved_changes),
                    textAlign = TextAlign.Center,
                    style = lv.inbox.mailapp.theme.Typography.bodyLarge,
                    modifier = Modifier.fillMaxWidth(),
                    color = androidx.compose.ui.graphics.Color(localAppCustomResources.current.onSurface),
                )
            },
            containerColor = androidx.compose.ui.graphics.Color(localAppCustomResources.current.dialogBackGround),
            confirmButton = {
                Button(
                    modifier = Modifier.testTag("compose_save_draft"),
                    onClick = {
                        isBackPressDialogShown.value = false
                        if (composeViewModel.isValidAttachmentSize()) {
                            // The size is checked again at tap time. An oversize draft is never
                            // saved and shows the exceed-size notice instead.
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
                        color = androidx.compose.ui.graphics.Color.White
                    )
                }
            },
            dismissButton = {
                OutlinedButton(
                    modifier = Modifier
                        .wrapContentSize()
                        .testTag("compose_discard"),
                    shape = RoundedCornerShape(50),
                    border = BorderStroke(1.dp, androidx.compose.ui.graphics.Color(localAppCustomResources.current.lightModeMainDefault)),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = androidx.compose.ui.graphics.Color(localAppCustomResources.current.lightModeMainDefault)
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
                        color = androidx.compose.ui.graphics.Color(localAppCustomResources.current.lightModeMainDefault)
                    )
                }
            },
            modifier = Modifier.wrapContentSize()
        )
    }

    // The bottom bar opens and closes the attachment picker through this flag.
    var isAttachmentPickerShown = remember { mutableStateOf(false) }

    if (isValidateFromShown.value) {
        AlertDialog(
            title = { Text(text = stringResource(id = R.string.validate_from_title)) },
            text = { Text(text = stringResource(id = R.string.validate_from_message)) },
            containerColor = androidx.compose.ui.graphics.Color(localAppCustomResources.current.dialogBackGround),
            onDismissRequest = { isValidateFromShown.value = false },
            confirmButton = {
                Button(onClick = { isValidateFromShown.value = false }) {
                    Text(stringResource(id = R.string.cool))
                }
            }
        )
    }

    // Confirming here sends without a subject and pops this screen. The back button only closes
    // the dialog and returns to the form.
    if (isEmptySubjectShown.value) {
        AlertDialog(
            onDismissRequest = { isEmptySubjectShown.value = false },
            title = {
                Text(
                    text = stringResource(id = R.string.no_subject_description),
                    style = lv.inbox.mailapp.theme.Typography.headlineSmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                    color = androidx.compose.ui.graphics.Color(localAppCustomResources.current.onSurface),
                )
            },
            text = {
                Text(
                    text = stringResource(id = R.string.send_without_subject_message),
                    textAlign = TextAlign.Center,
                    style = lv.inbox.mailapp.theme.Typography.bodyLarge,
                    modifier = Modifier.fillMaxWidth(),
                    color = androidx.compose.ui.graphics.Color(localAppCustomResources.current.onSurface),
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
                        color = androidx.compose.ui.graphics.Color.White,
                    )
                }
            },
            dismissButton = {
                OutlinedButton(
                    modifier = Modifier.wrapContentSize(),
                    shape = RoundedCornerShape(50),
                    border = BorderStroke(1.dp, androidx.compose.ui.graphics.Color(localAppCustomResources.current.lightModeMainDefault)),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = androidx.compose.ui.graphics.Color(localAppCustomResources.current.lightModeMainDefault)
                    ),
                    onClick = { isEmptySubjectShown.value = false }
                ) {
                    Text(
                        text = stringResource(id = R.string.back_button),
                        style = lv.inbox.mailapp.theme.Typography.bodyLarge,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        color = androidx.compose.ui.graphics.Color(localAppCustomResources.current.lightModeMainDefault)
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
    val snackbarHostState = remember { SnackbarHostState() }
    var isStoragePermissionChecked = remember { mutableStateOf(false) }

    // showSnackbar suspends until the current snackbar is dismissed, so messages are shown one
    // after another rather than replacing each other.
    LaunchedEffect(Unit) {
        composeViewModel.snackbarMessages.collect { message ->
            snackbarHostState.showSnackbar(message)
        }
    }

    if (isStoragePermissionChecked.value) {
        // READ and WRITE_EXTERNAL_STORAGE are requested only below Android 11 (API 30). On API 30
        // and above this branch only vibrates.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !permissionViewModel.storagePermissionGranted.value) {
            permissionViewModel.requestPermission(
                listOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            )
        }

        // With the Unit key, the vibration fires once when the flag turns true, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            vibrate(vibrator(context))
        }
    }


    if (isDocumentClicked.value) {
        LaunchedEffect(Unit) {
            vibrate(vibrator(context))
        }

        // The callback clears the flag so the picker leaves composition once it reports back.
        DocumentPickerShow(documentLauncher) {
            isDocumentClicked.value = false
        }
    }

    if (isCameraClicked.value) {
        // Without the camera permission, the flag is cleared right after the request. The user has
        // to tap the camera again once permission is granted.
        if (!permissionViewModel.cameraPermissionGranted.value) {
            LaunchedEffect(Unit) {
                permissionViewModel.requestPermission(listOf(Manifest.permission.CAMERA))
                isCameraClicked.value = false
            }
        } else {
            // Analytics and vibration run once per opening of the camera, not per recomposition.
            LaunchedEffect(Unit) {
                Firebase.analytics.logEvent(
                    FirebaseAnalytics.Event.SCREEN_VIEW,
                    bundleOf(
                        FirebaseAnalytics.Param.SCREEN_NAME to "CameraShowScreen",
                        FirebaseAnalytics.Param.SCREEN_CLASS to "CameraShowScreen"
                    )
                )
                vibrate(vibrator(context))
            }

            // Keyed on the keyboard controller, so CameraShow keeps the same callback instance
            // across recompositions. Closing the camera reopens the keyboard.
            val onCameraClick = remember(keyboard) {
                {
                    isCameraClicked.value = false
                    keyboard?.show()
                }
            }
            CameraShow(composeViewModel, onCameraClick, permissionViewModel, onTakePhoto)
        }
    }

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

        // As with the camera, the callback instance is kept across recompositions, and closing the
        // gallery reopens the keyboard.
        val onImageGalleryClick = remember(keyboard) {
            {
                isImageGalleryClicked.value = false
                keyboard?.show()
            }
        }
        ImageGalleryShow(composeViewModel, onImageGalleryClick, permissionViewModel, imageGalleryLauncher)
    }

    // With the IME insets as content window insets, the scaffold pads its content above the soft
    // keyboard.
    val ime = WindowInsets.ime

    Scaffold(
        modifier = Modifier.fillMaxWidth(),
        bottomBar = {
            BottomBarColumn {
                bottomBarContent(
                    composeViewModel = composeViewModel,
                    onShowCloudPicker = onShowCloudPicker,
                    navController = navController,
                    isCameraClicked = isCameraClicked,
                    isImageGalleryClicked = isImageGalleryClicked,
                    isDocumentClicked = isDocumentClicked,
                    isVoiceRecordingClicked = isVoiceRecordingClicked,
                    isStoragePermissionChecked = isStoragePermissionChecked,
                    isAttachmentPickerShown = isAttachmentPickerShown,
                    isExceedSizeShown = isExceedSizeShown,
                    isEmptySubjectShown = isEmptySubjectShown
                )
            }
        },
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState)
        },
        floatingActionButton = {
            if (isVoiceRecordingClicked.value) {
                // The vibration fires once when the recorder opens. The trailing callback hides
                // the recorder again by clearing its flag.
                LaunchedEffect(Unit) {
                    vibrate(vibrator(context))
                }
                VoiceRecorder(
                    composeViewModel,
                    timerViewModel,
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
        val isContactSyncON by settingsViewModel.isContactSyncIsON.collectAsState()
        val contactSyncSheetLastShown by settingsViewModel.contactSyncSheetLastShown.collectAsState()
        var contactSyncSheetPending by remember { mutableStateOf(false) }
        // The contact permission is requested at most once while this content stays composed.
        // Later Allow taps without the permission fall through to the toast.
        val contactSyncSheetShown = remember { mutableStateOf(false) }
        val coroutineScope = rememberCoroutineScope()
        // The cast gives null when the context is not an Activity. In that case the permission is
        // never requested and the toast is shown instead.
        val activity = context as? Activity
        val showSyncingContactsSnack: () -> Unit = {
            coroutineScope.launch {
                snackbarHostState.showSnackbar(context.getString(R.string.syncing_contacts))
            }
        }
        // Three branches: with the permission, syncing is turned on and announced; with an
        // Activity and no earlier request, the permission is asked for once; otherwise only a
        // toast explains that the permission is needed.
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
        val showContactSyncSnackbar: () -> Unit = {
            coroutineScope.launch {
                val result = snackbarHostState.showSnackbar(
                    message = context.getString(R.string.contact_sync_message),
                    actionLabel = context.getString(R.string.allow),
                    duration = SnackbarDuration.Long
                )
                // Only a tap on the Allow action continues. A timeout or a swipe leaves syncing
                // off, and the stored timestamp still applies.
                if (result == SnackbarResult.ActionPerformed) {
                    handleContactSyncAllow()
                }
            }
        }
        LaunchedEffect(
            contactPermissionGranted,
            isContactSyncON,
            contactSyncSheetLastShown
        ) {
            if (!contactPermissionGranted && isContactSyncON == false &&
                composeViewModel.shouldShowContactSyncPrompt(contactSyncSheetLastShown)
            ) {
                // The timestamp is stored before the snackbar is launched. The snackbar runs in
                // coroutineScope rather than this effect's scope, so the restart caused by this
                // write does not cancel it.
                settingsViewModel.setContactSyncSheetLastShown(System.currentTimeMillis())
                showContactSyncSnackbar()
            }
        }

        // Once the contact permission arrives after the user allowed syncing, turn syncing on
        if (contactSyncSheetPending && contactPermissionGranted) {
            // This effect runs once each time the branch is entered. Clearing the pending flag
            // removes the branch, so syncing is switched on only once per grant.
            LaunchedEffect(Unit) {
                settingsViewModel.setContactSyncOn(true)
                showSyncingContactsSnack()
                contactSyncSheetPending = false
            }
        }

        val contactSheetOpen = remember { mutableStateOf(false) }

        // The callback handed to the main column is recreated only when showContactSyncSnackbar is
        // a new instance.
        val onRequestContactSyncSheet = remember(showContactSyncSnackbar) {
            { showContactSyncSnackbar() }
        }

        val outOfComposeView by composeViewModel.isOutOfComposeView.collectAsState()
        val isComposeFirstRun by composeViewModel.iscomposeFirstRun.collectAsState()

        // This early return comes after the contact-sync state and effects, so those keep running
        // while the form itself is left out of composition.
        if (outOfComposeView) return@Scaffold

        val scrollState = rememberScrollState()

        // The scaffold padding, which includes the keyboard inset, is applied before
        // verticalScroll. This lets the whole form scroll within the space left above the
        // keyboard.
        MainColumn(
            modifier = Modifier
                .padding(paddingValues)
                .verticalScroll(scrollState)
        ) {
            mainColumnContent(
                composeViewModel = composeViewModel,
                permissionViewModel = permissionViewModel,
                onRequestContactSyncSheet = onRequestContactSyncSheet,
                isBackPressDialogShown = isBackPressDialogShown,
                contactSheetOpen = contactSheetOpen,
                isContactSyncON = isContactSyncON
            )
        }
    }
}
