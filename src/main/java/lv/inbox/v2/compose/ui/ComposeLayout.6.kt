package lv.inbox.v2.compose.ui

import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import lv.inbox.mailapp.rest.model.Alias
import lv.inbox.v2.compose.data.ComposeViewModel
import lv.inbox.v2.compose.ui.attachment.AttachmentRow

@Composable
fun SubjectField(composeViewModel: ComposeViewModel) {
    val subject by composeViewModel.subjectText.collectAsState()
    SubjectField(subject = subject) { composeViewModel.setSubject(it) }
}

@Composable
fun AttachmentField(composeViewModel: ComposeViewModel) {
    // No attachment row is shown while the list is empty.
    if (composeViewModel.attachmentState.composeAttachment.isNotEmpty()) {
        AttachmentRow(composeViewModel)
    }
}

@Composable
@Preview
fun SendBottomBarPreview() {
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
    // Starts at 0 so the first click always passes. It survives recomposition but resets when the
    // button leaves composition.
    var lastClickTime by remember { mutableStateOf(0L) }

    IconButton(
        onClick = {
            val now = System.currentTimeMillis()
            // check button enable /disable and Cooldown guard
            if (enabled && now - lastClickTime > cooldownMillis) {
                // The time is stored only for accepted clicks, so ignored taps don't extend the
                // cooldown. With 1000 ms, a click at 5000 passes, 6000 is ignored (strict >), and
                // 6001 passes.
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

fun vibrate(vibrator: Vibrator) {
    // Below Q this does nothing, since createPredefined needs API 29.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
        val vibrationEffect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
        vibrator.cancel() // Ensure we can't stack effects
        vibrator.vibrate(vibrationEffect)
    }
}
