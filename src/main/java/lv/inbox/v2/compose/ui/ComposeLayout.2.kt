package lv.inbox.v2.compose.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import lv.inbox.mailapp.R
import lv.inbox.mailapp.theme.localAppCustomResources

// Bottom bar of the compose screen: a divider line on top, the attachment button and the send button.
@Composable
fun SendBottomBar(
    onShowAttachmentClick: () -> Unit,
    onSendClick: () -> Unit,
    enableSend: Boolean = false,
    isSending: Boolean = false
) {
    // Send stays disabled while a send is in progress, so repeated taps cannot start a second send
    // of the same message.
    val actualSendEnabled = enableSend && !isSending

    // The composition local is read here because the drawBehind lambda runs in draw scope, where
    // composable reads are not allowed.
    val borderColor = Color(localAppCustomResources.current.darkModeLabelTertiary)

    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.End,
        modifier = Modifier
            .drawBehind {
                // The width is converted to pixels at draw time so the divider stays 1dp thick on
                // every screen density.
                val strokeWidth = 1.dp.toPx()
                drawLine(
                    color = borderColor,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = strokeWidth
                )
            }
    ) {
        // The weighted spacer takes all free width, pushing the fixed-width button group to the
        // end of the row.
        Spacer(modifier = Modifier.weight(1f))
        Box(modifier = Modifier
            .width(100.dp)
            .padding(start = 1.dp), contentAlignment = Alignment.TopStart) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.End
            ) {
                // Attaching stays enabled even while a message is sending.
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
                    // Unspecified keeps the drawable's own colors; gray marks the disabled state.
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
