/*
 * Shows a beta feedback dialog when ShownOncePer reports it due for today's stamp, and records the
 * day before showing it. LaunchedEffect(Unit) checks once per entry into composition. show is
 * saveable, so an open dialog survives activity recreation.
 */
package lv.inbox.v2.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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

/** Asks for beta feedback, at most once a calendar day. */
@Composable
fun BetaFeedbackDialogOncePerDay() {
    val context = LocalContext.current
    val shown = remember { ShownOncePer(context, "beta_feedback_day") }
    var show by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        val today = dayStamp()
        if (shown.isDue(today)) {
            // Marking before setting show counts the day as used even if the dialog is dismissed
            // at once or never seen.
            shown.markShown(today)
            show = true
        }
    }
    if (show) {
        BetaFeedbackDialog(onDismiss = { show = false })
    }
}

/**
 * Stateless: the OK button and a dismiss outside both call onDismiss.
 */
@Composable
fun BetaFeedbackDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("beta_feedback_dialog"),
        title = { Text(stringResource(R.string.beta_feedback_title)) },
        text = { Text(stringResource(R.string.beta_feedback_text)) },
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("beta_feedback_ok")) {
                Text(stringResource(R.string.ok))
            }
        }
    )
}
