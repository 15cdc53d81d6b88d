/*
 * Routes a message-list menu choice by its option string. Move and mark-as only open their sheets,
 * and any other string does nothing. Delete runs an undoable removal: it hides the selected
 * envelopes locally, schedules the server delete after the undo window, clears the selection, then
 * shows the undo snackbar and starts a timer that hides it when the window ends. The timer job,
 * the pending list and the snackbar flag are shared with the undo row, so a newer delete replaces
 * the earlier timer.
 */
package lv.inbox.v2.navigation

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.messagelist.ui.screens.EnvelopeListState
import lv.inbox.v2.messagelist.ui.screens.UNDO_WINDOW_MS
import lv.inbox.v2.messagelist.ui.screens.UndoableDeletion
import lv.inbox.v2.sync.envelopes.SyncAction

class MessageActionHandler(
    private val coroutineScope: CoroutineScope,
    private val moveToSheetStateShow: MutableState<Boolean>,
    private val markAsSheetStateShow: MutableState<Boolean>,
    private val envelopeViewModel: EnvelopeListViewModel,
    private val context: Context,
    private val bulkDeleteSnackbarJobHolder: BulkDeleteSnackbarJobHolder,
    private val envelopeListState: State<EnvelopeListState>,
    private val selectedFolderForSync: State<String>,
    private val undoableBulkDeletions: MutableState<List<UndoableDeletion>>,
    private val bulkDeleteSnackbarActive: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(action: String) {
        when (action) {
            MessageOptions.MoveTo.options -> moveToSheetStateShow.value = true
            MessageOptions.MarkAs.options -> markAsSheetStateShow.value = true
            MessageOptions.Delete.options -> {
                coroutineScope.launch {
                    // The ids are copied before any suspension, so they stay fixed even though the
                    // selection is cleared later in this coroutine.
                    val selectedIds = envelopeListState.value.selectedEnvelopesUidList.toList()
                    val deleted =
                        envelopeViewModel.removeEnvelopesTemporarily(selectedIds)
                    // When nothing was removed locally, no delete is scheduled and no snackbar is
                    // shown.
                    if (deleted.isEmpty()) return@launch

                    envelopeViewModel.onMessagesListActionClick(
                        selectedIds = selectedIds,
                        context = context,
                        action = SyncAction.ACTION_DELETE,
                        currentFolder = selectedFolderForSync.value,
                        delay = UNDO_WINDOW_MS
                    )
                    envelopeViewModel.cleanSelectedMessageList()

                    // The earlier timer is cancelled so that it cannot hide the snackbar that
                    // belongs to this newer deletion.
                    bulkDeleteSnackbarJobHolder.job?.cancel()
                    bulkDeleteSnackbarJobHolder.job = null
                    undoableBulkDeletions.value = deleted
                    bulkDeleteSnackbarActive.value = true
                    // Hide the undo snackbar once the undo window has passed.
                    bulkDeleteSnackbarJobHolder.job = coroutineScope.launch {
                        delay(UNDO_WINDOW_MS)
                        undoableBulkDeletions.value = emptyList()
                        bulkDeleteSnackbarActive.value = false
                    }
                }
            }
        }
    }
}
