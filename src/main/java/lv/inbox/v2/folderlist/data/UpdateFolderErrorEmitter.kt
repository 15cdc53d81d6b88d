/*
 * Turns a failure into one DataState error on the folder-list collector, carrying the throwable's
 * message.
 */
package lv.inbox.v2.folderlist.data

import kotlinx.coroutines.flow.FlowCollector

import lv.inbox.v2.folderlist.model.FolderModel
import lv.inbox.v2.messagelist.util.DataState

internal class UpdateFolderErrorEmitter {
    suspend operator fun invoke(collector: FlowCollector<DataState<List<FolderModel>>>, e: Throwable) {
        // A null message falls back to fixed text.
        collector.emit(DataState.error(e.message ?: "Unknown error"))
    }
}
