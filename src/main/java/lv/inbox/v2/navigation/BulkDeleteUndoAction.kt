/*
 * Undoes a pending bulk delete. It cancels the snackbar's job, clears the queued deletions and the
 * snackbar flag, then passes the cleared list to the view model.
 */
package lv.inbox.v2.navigation

import androidx.compose.runtime.MutableState
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.messagelist.ui.screens.UndoableDeletion

// Undo callback of the bulk delete snackbar.
internal class BulkDeleteUndoAction(
    private val bulkDeleteSnackbarJobHolder: BulkDeleteSnackbarJobHolder,
    private val envelopeViewModel: EnvelopeListViewModel,
    private val undoableBulkDeletions: MutableState<List<UndoableDeletion>>,
    private val bulkDeleteSnackbarActive: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        bulkDeleteSnackbarJobHolder.job?.cancel()
        bulkDeleteSnackbarJobHolder.job = null
        // The list is read before it is cleared, so the view model still receives every queued
        // deletion.
        val current = undoableBulkDeletions.value
        undoableBulkDeletions.value = emptyList()
        bulkDeleteSnackbarActive.value = false
        envelopeViewModel.undoPendingDeletes(current)
    }
}
