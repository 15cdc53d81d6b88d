/*
 * Shows a two-button alert in the light or dark theme. Confirm calls onTryPlus, and both cancel
 * and dismissing outside call onDismiss. The dialog does not close itself, so the caller must stop
 * composing it.
 */
package lv.inbox.v2.messagelist.ui.screens.bottombar

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import lv.inbox.mailapp.R
import lv.inbox.mailapp.theme.JetPackComposeTheme

/** Reporting mail from within the service as spam needs Plus: offers it. */
@Composable
fun InternalEmailSpamDialog(
    isDarkTheme: Boolean,
    onDismiss: () -> Unit,
    onTryPlus: () -> Unit,
) {
    // The boolean becomes one of the two theme mode strings the theme takes.
    JetPackComposeTheme(if (isDarkTheme) "dark" else "light") {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(stringResource(R.string.internal_email_spam_title)) },
            text = { Text(stringResource(R.string.internal_email_spam_text)) },
            confirmButton = { TextButton(onClick = onTryPlus) { Text(stringResource(R.string.try_plus)) } },
            dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        )
    }
}
