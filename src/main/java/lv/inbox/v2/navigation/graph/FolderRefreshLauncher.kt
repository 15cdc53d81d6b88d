/*
 * Starts a delayed envelope refresh only when the folder is drafts, running EnvelopeRefreshTask in
 * a new IO coroutine and returning at once.
 */
package lv.inbox.v2.navigation.graph

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import lv.inbox.v2.folderlist.model.Folder
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel

internal class FolderRefreshLauncher(
        private val folder: String,
        private val envelopeViewModel: EnvelopeListViewModel,
) {
    operator fun invoke() {
        // Any other folder name does nothing.
        if (folder == Folder.DRAFT) {
            // The scope is created here and not kept, so nothing in this class can cancel the
            // refresh.
            CoroutineScope(Dispatchers.IO).launch {
                EnvelopeRefreshTask(envelopeViewModel, folder)()
            }
        }
    }
}
