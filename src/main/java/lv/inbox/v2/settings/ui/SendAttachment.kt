/*
 * Lists the send-attachment modes from a string array as choice rows and marks the one whose
 * position equals attachmentCode. A tap passes that position to action: with three modes the codes
 * are 0, 1 and 2, and tapping the third calls action(2). A code outside the array leaves no row
 * marked. Reordering the array changes what saved codes mean.
 */
package lv.inbox.v2.settings.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import lv.inbox.mailapp.R

/** The ways to send attachments; the chosen one's index is its code, handed to [action]. */
@Composable
fun SendAttachment(
    attachmentCode: Int,
    action: (Int) -> Unit,
) {
    val modes = stringArrayResource(R.array.settings_send_attachment_modes)
    Column(modifier = Modifier.testTag("settings_send_attachment_sheet")) {
        Text(
            stringResource(R.string.settings_send_attachment),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(16.dp),
        )
        modes.forEachIndexed { code, label ->
            SettingsChoiceRow(
                label = label,
                selected = code == attachmentCode,
                tag = "settings_send_attachment_$code",
            ) { action(code) }
        }
    }
}
