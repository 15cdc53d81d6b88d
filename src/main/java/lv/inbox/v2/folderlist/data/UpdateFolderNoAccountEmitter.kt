/*
 * Reports a missing active account as one DataState error with a fixed message on the folder-list
 * collector.
 */
package lv.inbox.v2.folderlist.data

import kotlinx.coroutines.flow.FlowCollector

import lv.inbox.v2.folderlist.model.FolderModel
import lv.inbox.v2.messagelist.util.DataState

internal class UpdateFolderNoAccountEmitter {
    suspend operator fun invoke(collector: FlowCollector<DataState<List<FolderModel>>>) {
        collector.emit(DataState.error("No active account"))
    }
}
