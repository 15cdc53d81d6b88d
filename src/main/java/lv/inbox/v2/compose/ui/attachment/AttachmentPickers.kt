/*
 * Composables behind the compose screen's attachment sources. The camera, document and gallery
 * entries are one-shot: on first composition they fire their launcher or callback and close at
 * once, and the picked result arrives through the launchers' own callbacks. The voice recorder
 * wraps VoiceRecorderViewModel in a record/stop toggle gated on the microphone permission.
 * AttachmentRow lists the view model's staged attachments and removes one on tap.
 */
package lv.inbox.v2.compose.ui.attachment

import android.Manifest
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import lv.inbox.mailapp.R
import lv.inbox.mailapp.util.StringUtils
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.compose.data.ComposeViewModel
import lv.inbox.v2.compose.data.VoiceRecorderViewModel

/** Opens the camera once (the graph's photo action) and closes. */
@Composable
fun CameraShow(
    composeViewModel: ComposeViewModel,
    onClose: () -> Unit?,
    permissionViewModel: PermissionViewModel,
    onTakePhoto: () -> Unit,
) {
    // Keyed on Unit, so it fires once each time this enters composition. onClose runs as soon as
    // onTakePhoto returns, not when the photo arrives.
    LaunchedEffect(Unit) {
        onTakePhoto()
        onClose()
    }
}

/** Opens the document picker once and reports back. */
@Composable
fun DocumentPickerShow(launcher: ActivityResultLauncher<Array<String>>, onDone: () -> Unit) {
    LaunchedEffect(Unit) {
        launcher.launch(arrayOf("*/*"))
        onDone()
    }
}

/** Opens the photo picker once and closes. */
@Composable
fun ImageGalleryShow(
    composeViewModel: ComposeViewModel,
    onClose: () -> Unit?,
    permissionViewModel: PermissionViewModel,
    launcher: ActivityResultLauncher<PickVisualMediaRequest>,
) {
    LaunchedEffect(Unit) {
        // Offers both images and videos through the system photo picker. The picker is closed
        // immediately, as with the document picker.
        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
        onClose()
    }
}

/** Record / stop button with the elapsed time; a finished note is attached. */
@Composable
fun VoiceRecorder(
    composeViewModel: ComposeViewModel,
    voiceRecorderViewModel: VoiceRecorderViewModel,
    permissionViewModel: PermissionViewModel,
    snackbarHostState: SnackbarHostState,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val recording by voiceRecorderViewModel.isRecording.collectAsState()
    val seconds by voiceRecorderViewModel.seconds.collectAsState()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Formats the elapsed seconds as minutes and zero-padded seconds; 125 gives 2:05.
        if (recording) Text("%d:%02d".format(seconds / 60, seconds % 60))
        Button(
            modifier = Modifier.testTag("compose_voice_record"),
            onClick = {
                if (recording) {
                    // stop returns null when nothing usable was recorded, and then nothing is
                    // attached, but the panel closes either way.
                    voiceRecorderViewModel.stop()?.let { composeViewModel.addVoiceAttachment(it, context) }
                    onClose()
                } else if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    voiceRecorderViewModel.start()
                } else {
                    permissionViewModel.requestPermission(listOf(Manifest.permission.RECORD_AUDIO))
                }
            },
        ) { Text(stringResource(if (recording) R.string.compose_stop else R.string.compose_record)) }
        // Close is hidden while recording, so leaving from here first needs a stop.
        if (!recording) Button(onClick = onClose) { Text(stringResource(R.string.compose_close)) }
    }
}

/** The picked attachments, each with its size; tapping one removes it. */
@Composable
fun AttachmentRow(composeViewModel: ComposeViewModel) {
    val context = LocalContext.current
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp).testTag("compose_attachments"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for (attachment in composeViewModel.attachmentState.composeAttachment) {
            AssistChip(
                modifier = Modifier.testTag("compose_attachment_${attachment.name}"),
                onClick = {
                    composeViewModel.deleteStagedAttachmentFile(context, attachment)
                    composeViewModel.attachmentState = composeViewModel.attachmentState.copy(
                        composeAttachment = composeViewModel.attachmentState.composeAttachment - attachment
                    )
                },
                label = { Text("${attachment.name} (${StringUtils.bytesToHumanReadable(attachment.size)}) ✕") },
            )
        }
    }
}
