/*
 * Wraps showContactSyncSnackbar as a callback that discards the returned Job.
 */
package lv.inbox.v2.compose.ui

import kotlinx.coroutines.Job

class OnRequestContactSyncSheetAction(
    private val showContactSyncSnackbar: () -> Job
) : () -> Unit {
    override fun invoke() {
        showContactSyncSnackbar()
    }
}
