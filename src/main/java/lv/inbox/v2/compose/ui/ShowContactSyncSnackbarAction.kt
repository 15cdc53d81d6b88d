/*
 * Shows the contacts permission snackbar with a settings action and a dismiss button, and runs
 * handleContactSyncAllow when the action is tapped.
 */
package lv.inbox.v2.compose.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import lv.inbox.mailapp.R

class ShowContactSyncSnackbarAction(
    private val snackbarHostState: SnackbarHostState,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val handleContactSyncAllow: () -> Any?
) : () -> Job {
    override fun invoke(): Job {
        // Dismissing the snackbar already on screen lets this one appear at once rather than
        // waiting behind it.
        snackbarHostState.currentSnackbarData?.dismiss()
        return coroutineScope.launch {
            val message = context.getString(R.string.allow_contacts_compose)
            val actionLabel = context.getString(R.string.settings)
            // showSnackbar suspends until the snackbar is gone, so the result is only read after
            // the user acts or dismisses it.
            val snackbarResult = snackbarHostState.showSnackbar(
                message = message,
                actionLabel = actionLabel,
                withDismissAction = true
            )

            when (snackbarResult) {
                SnackbarResult.ActionPerformed -> {
                    handleContactSyncAllow()
                }

                // A dismissal does nothing further.
                SnackbarResult.Dismissed -> { }
            }
        }
    }
}
