/*
 * Takes the chosen folder and moves the currently selected envelopes into it, then clears the
 * selection, all inside one coroutine launched on the held scope.
 */
package lv.inbox.v2.navigation

import android.content.Context
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lv.inbox.v2.folderlist.model.FolderModel
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.messagelist.ui.screens.EnvelopeListState
import lv.inbox.v2.sync.envelopes.SyncAction

internal class MoveToFolderAction(
    private val coroutineScope: CoroutineScope,
    private val envelopeViewModel: EnvelopeListViewModel,
    private val context: Context,
    private val envelopeListState: State<EnvelopeListState>,
    private val selectedFolderForSync: State<String>,
) : (FolderModel) -> Unit {
    override fun invoke(folder: FolderModel) {
        coroutineScope.launch {
            // Both state values are read when the coroutine body runs, not when invoke is called;
            // the source is the folder selected for sync and the target is the chosen folder's
            // fullname.
            envelopeViewModel.onMessagesListActionClick(
                envelopeListState.value.selectedEnvelopesUidList,
                context,
                SyncAction.ACTION_MOVE,
                selectedFolderForSync.value,
                folder.fullname,
            )
            // Runs only after the move call returns, since both calls run in order in the same
            // coroutine.
            envelopeViewModel.cleanSelectedMessageList()
        }
    }
}
