/*
 * Holds no logic itself: cancelling the stored job is up to its users.
 */
package lv.inbox.v2.navigation

import kotlinx.coroutines.Job

/** The running bulk-delete snackbar's job, so a new delete can cancel the previous one. */
class BulkDeleteSnackbarJobHolder {
    var job: Job? = null
}
