/*
 * Wraps the syncing-contacts snackbar in a handler that starts a new coroutine in the given scope
 * on every call and returns that coroutine's Job.
 */
package lv.inbox.v2.compose.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object ShowSyncingContactsSnackAction {
    operator fun invoke(
        coroutineScope: CoroutineScope,
        context: Context,
        snackbarHostState: SnackbarHostState,
    ): () -> Job = {
        coroutineScope.launch {
            showSyncingContactsSnack(
                context = context,
                snackbarHostState = snackbarHostState,
            )
        }
    }
}
