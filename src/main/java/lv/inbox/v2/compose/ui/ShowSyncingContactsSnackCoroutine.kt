/*
 * Shows the syncing-contacts message in the given snackbar host, suspending until that snackbar is
 * dismissed.
 */
package lv.inbox.v2.compose.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import lv.inbox.mailapp.R

suspend fun showSyncingContactsSnack(
    context: Context,
    snackbarHostState: SnackbarHostState
) {
    snackbarHostState.showSnackbar(
        context.getString(R.string.syncing_contacts_please_wait)
    )
}
