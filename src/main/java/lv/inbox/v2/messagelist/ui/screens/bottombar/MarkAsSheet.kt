/*
 * Builds the mark-as bottom sheet from plain clickable text rows. A row only reports through its
 * callback and does not close the sheet; the caller hides it. Read/unread and important send the
 * Seen and Flagged bits, and the spam row sends 5. Each label row sends its label. The sheet opens
 * fully expanded, and dismissing it calls onCancel, the same as the cancel row.
 */
package lv.inbox.v2.messagelist.ui.screens.bottombar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import lv.inbox.mailapp.R
import lv.inbox.mailapp.theme.JetPackComposeTheme
import lv.inbox.v2.labels.data.UserLabel
import lv.inbox.v2.messagelist.model.MessageFlag

/**
 * A full-width text row. The clickable comes before the padding, so the padded area also takes the
 * tap, and the tag lets UI tests find each row.
 */
@Composable
internal fun SheetRow(text: String, tag: String, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 14.dp)
            .testTag(tag),
    )
}

/**
 * Mark-as choices: read/unread (action 2), important (4), the user's labels, and for an open message
 * (which tells whether it lies in the spam folder) spam or not spam (5).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MarkAsBottomNavigationSheet(
    themeMode: String,
    onActionClicked: (Int) -> Unit,
    labels: List<UserLabel>,
    onLabelClicked: (UserLabel) -> Unit,
    onCancel: () -> Unit,
    isSpamFolder: Boolean? = null,
) {
    JetPackComposeTheme(themeMode) {
        ModalBottomSheet(
            onDismissRequest = onCancel,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            Column(Modifier.navigationBarsPadding().testTag("mark_as_sheet")) {
                // One row covers both directions and sends the Seen bit, 2; the caller decides
                // whether to set or clear it.
                SheetRow(stringResource(R.string.mark_as_read) + " / " + stringResource(R.string.mark_as_unread), "mark_as_read") { onActionClicked(MessageFlag.Seen.bit) }
                SheetRow(stringResource(R.string.mark_as_important), "mark_as_important") { onActionClicked(MessageFlag.Flagged.bit) }
                // A null isSpamFolder hides the row. True shows "not spam" and false shows "spam",
                // and both send 5.
                if (isSpamFolder != null) {
                    SheetRow(
                        stringResource(if (isSpamFolder) R.string.mark_as_not_spam else R.string.mark_as_spam),
                        "mark_as_spam",
                    ) { onActionClicked(5) }
                }
                // The divider and the heading appear only when there are labels to list.
                if (labels.isNotEmpty()) {
                    HorizontalDivider()
                    Text(stringResource(R.string.labels), Modifier.padding(horizontal = 24.dp, vertical = 8.dp))
                    labels.forEach { label ->
                        SheetRow(label.name, "mark_as_label_${label.id}") { onLabelClicked(label) }
                    }
                }
                HorizontalDivider()
                SheetRow(stringResource(R.string.cancel), "mark_as_cancel", onCancel)
            }
        }
    }
}
