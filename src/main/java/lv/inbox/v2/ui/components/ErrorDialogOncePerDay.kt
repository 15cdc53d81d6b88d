/*
 * Watches the envelope view model's error text. When the text contains UID_SET_ERROR and the day's
 * dialog is due, it shows a one-button dialog; closing the dialog hides it and clears the error in
 * the view model.
 */
package lv.inbox.v2.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import lv.inbox.mailapp.R
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel

/** Error text of a message list whose UID set the server answered in a form the app can't read. */
internal const val UID_SET_ERROR = "messagelist.model.MsgUIDSetApiModel"

/**
 * The error snackbar skips the UID-set error, so it is told here in a dialog, at most once a
 * calendar day; closing the dialog clears the error.
 */
@Composable
fun ErrorDialogOncePerDay(envelopeViewModel: EnvelopeListViewModel) {
    val context = LocalContext.current
    val error by envelopeViewModel.errorState.collectAsState()
    val shown = remember { ShownOncePer(context, "error_dialog_day") }
    var show by rememberSaveable { mutableStateOf(false) }
    // Keyed on error, so the check reruns for each new error text; the same text again does not
    // restart it.
    LaunchedEffect(error) {
        val today = dayStamp()
        // This is a substring match, so the marker may sit anywhere in a longer message. The day
        // is spent only when such an error arrives.
        if (error.contains(UID_SET_ERROR) && shown.isDue(today)) {
            shown.markShown(today)
            show = true
        }
    }
    if (show) {
        // One close lambda serves both the button and an outside dismiss, so the error is cleared
        // however the dialog closes. Clearing it changes the effect key, which reruns the check.
        val close = {
            show = false
            envelopeViewModel.clearError()
        }
        AlertDialog(
            onDismissRequest = close,
            modifier = Modifier.testTag("error_dialog"),
            title = { Text(stringResource(R.string.error_dialog_title)) },
            text = { Text(stringResource(R.string.error_dialog_text)) },
            confirmButton = {
                TextButton(onClick = close, modifier = Modifier.testTag("error_dialog_ok")) {
                    Text(stringResource(R.string.ok))
                }
            }
        )
    }
}
