/*
 * Draws the attachment block of the message view: a label, then one rounded, clickable row per
 * attachment showing an icon, the name and the size. It holds no state of its own; a tap hands the
 * Attachment back to the caller, which decides what to do with it.
 */
package lv.inbox.v2.message.ui

import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import lv.inbox.mailapp.R
import lv.inbox.mailapp.theme.LocalAppCustomResources
import lv.inbox.v2.message.model.Attachment
import lv.inbox.v2.message.model.Message

/** The message's attachments, one row each; a tap hands the attachment to [onAttachmentClick]. */
@Composable
fun MessageViewAttachmentLayout(message: Message, onAttachmentClick: (Attachment) -> Unit) {
    // With no attachments nothing is drawn, not even the label.
    if (message.attachments.isEmpty()) return
    val context = LocalContext.current
    val colors = LocalAppCustomResources.current
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = stringResource(R.string.message_attachments),
            color = Color(colors.lightModeLabelSecondary),
            fontSize = 13.sp,
        )
        // The test tag uses the list index, so the third row is message_attachment_2. clickable
        // comes before padding, so the whole padded row takes the tap.
        message.attachments.forEachIndexed { index, attachment ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(colors.attachmentBackGround), RoundedCornerShape(8.dp))
                    .testTag("message_attachment_$index")
                    .clickable { onAttachmentClick(attachment) }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(painter = painterResource(R.drawable.ic_attachment_file), contentDescription = null)
                // Only a null name falls back to file_<id> here.
                Text(
                    text = attachment.name ?: "file_${attachment.id}",
                    color = Color(colors.lightModeLabelPrimary),
                    fontSize = 15.sp,
                    modifier = Modifier.weight(1f),
                )
                // formatShortFileSize takes bytes and picks units for the locale, so a size of
                // 1536 shows as about 1.5 kB.
                Text(
                    text = Formatter.formatShortFileSize(context, attachment.size),
                    color = Color(colors.lightModeLabelSecondary),
                    fontSize = 13.sp,
                )
            }
        }
    }
}
