package lv.inbox.v2.compose.ui

import android.annotation.SuppressLint
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import lv.inbox.v2.compose.data.ComposeViewModel
import lv.inbox.v2.compose.data.vibrator
import lv.inbox.v2.compose.ui.attachment.AttachmentSheetDialog
import lv.inbox.v2.filepicker.data.PickerType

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


    var showAttachmentPicker by remember { mutableStateOf(false) }
    val animationProgressPicker by animateFloatAsState(
        targetValue = if (showAttachmentPicker) 1f else 0f,
        animationSpec = tween(durationMillis = 200, easing = LinearEasing),
        label = ""
    )

    // The picker stays composed until the 200 ms fade back to 0 ends, so closing fades out instead
    // of vanishing when showAttachmentPicker turns false.
    if (animationProgressPicker != 0f) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 0.dp),
            contentAlignment = Alignment.CenterEnd
        ) {
            // Alpha follows the 0..1 progress, so the sheet fades in and out linearly.
            AttachmentSheetDialog(Modifier.graphicsLayer { alpha = animationProgressPicker }, onItemClick = { pickerType ->
                when (pickerType){
                    // Each handled choice hides the picker, which starts the fade-out above.
                    PickerType.Camera -> {
                        onCameraClick.invoke()
                        // Camera, gallery and document also call onShowAttachmentPicker; cloud and
                        // voice recording do not.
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

    Spacer(modifier = Modifier
        .fillMaxWidth()
        .height(15.dp))

    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // Guards against double sends: a click while true returns early, and the same flag disables
    // the send button.
    var isSending by remember { mutableStateOf(false) }
    // Remembered so every send from this bar passes the same Mutex to sendEmail across
    // recompositions.
    val mutex = remember { Mutex() }
    /**
     * Cannot Click when is sending
     */
    SendBottomBar(onAttachmentClick = {
        vibrate(vibrator(context))
        showAttachmentPicker = !showAttachmentPicker
        onShowAttachmentPicker.invoke()
    }, onSendClick = {
        vibrate(vibrator(context))

        if (isSending) return@SendBottomBar
        coroutineScope.launch {
            // Recipients are read when the coroutine runs, not when the click was composed.
            val toAddresses = composeViewModel.emailsState.value.toEmailChips
            // Only onSendFinished from sendEmail sets this back to false.
            isSending = true
            // With no recipients nothing is sent; enableSend already keeps the button disabled in
            // that case.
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

@Composable
fun SendBottomBar(onAttachmentClick: () -> Unit, onSendClick: () -> Unit, enableSend: Boolean, isSending: Boolean) {
    /**
     * Right Align
     */
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End
    ) {

        // While sending, this Clear button routes to onSendClick, which returns early because
        // isSending is true.
        if (isSending) {
            IconButton(
                modifier = Modifier,
                content = {
                    Icon(Icons.Rounded.Clear, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary, contentDescription = "Send")
                },
                onClick = {
                onSendClick.invoke()
            })
        } else {
            // Holds space where the Clear button sits while sending, so the other buttons move
            // less when it appears.
            Spacer(Modifier.width(42.dp))
        }

        IconButton(
            modifier = Modifier,
            content = {
                Icon(Icons.Rounded.AttachFile, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary, contentDescription = "Attachment")
            },
            onClick = {
                //Bottom Sheet
                onAttachmentClick.invoke()
            })
        Spacer(modifier = Modifier.width(15.dp))
        // Scale runs 1.0 → 1.05 → 1.0 in 500 ms legs, a full pulse per second, whether or not send
        // is enabled.
        val bounceAnimation by rememberInfiniteTransition().animateFloat(
            initialValue = 1f,
            targetValue = 1.05f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = 500,  // Bounce duration in milliseconds
                    easing = FastOutSlowInEasing
                ),
                repeatMode = RepeatMode.Reverse
            )
        )

        // Background comes before graphicsLayer in the chain, so the circle keeps its size and
        // only the icon and ripple pulse.
        IconButton(
            modifier = Modifier
                .padding(start = 8.dp)
                .size(48.dp)
                .background(if (enableSend) MaterialTheme.colorScheme.primary else Color.Gray, CircleShape)
                .graphicsLayer(
                    scaleX = bounceAnimation,
                    scaleY = bounceAnimation
                ),
            content = {
                Icon(Icons.AutoMirrored.Rounded.Send, modifier = Modifier.size(24.dp), tint = Color.White, contentDescription = "Send")
            },
            enabled = enableSend,
            onClick = {
                onSendClick()

        })

        Spacer(Modifier.width(15.dp))
    }
}
