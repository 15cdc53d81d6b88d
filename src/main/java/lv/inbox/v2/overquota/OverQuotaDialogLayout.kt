/*
 * Renders the quota warning as a Material 3 AlertDialog; the caller supplies the usage figures and
 * decides what the increase action does.
 */
package lv.inbox.v2.overquota

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import lv.inbox.mailapp.R
import lv.inbox.v2.account.formatSize

/**
 * Warns that the mailbox is nearly full. Without Mail Plus it offers more space (onIncreaseQuota);
 * a Mail Plus account can only free space, so it gets the dismiss button alone.
 */
@Composable
fun OverQuotaDialogLayout(
    isEuDomain: Boolean,
    isMailPlusUser: Boolean,
    percentUsed: Int,
    quotaBytes: Long?,
    onDismiss: () -> Unit,
    onIncreaseQuota: () -> Unit,
) {
    // formatSize turns the byte count into text, and an unknown quota shows as a dash; for
    // example, 95 percent with no quota fills the text with 95 and -.
    val total = quotaBytes?.let { formatSize(it) } ?: "-"
    // Tapping outside or pressing back also calls onDismiss, so every way out runs the same
    // callback.
    AlertDialog(
        modifier = Modifier.testTag("over_quota_dialog"),
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.over_quota_title)) },
        text = { Text(stringResource(R.string.over_quota_text, percentUsed, total)) },
        confirmButton = {
            if (!isMailPlusUser) {
                // onDismiss runs before onIncreaseQuota, so the dialog is already closed by the
                // time the caller moves on.
                TextButton(
                    onClick = {
                        onDismiss()
                        onIncreaseQuota()
                    },
                    modifier = Modifier.testTag("over_quota_increase"),
                ) { Text(stringResource(R.string.get_more_space)) }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("over_quota_dismiss")) {
                Text(stringResource(R.string.over_quota_dismiss))
            }
        },
    )
}
