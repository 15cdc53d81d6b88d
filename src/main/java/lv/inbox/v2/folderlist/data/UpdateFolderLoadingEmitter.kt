/*
 * Sends exactly one DataState.loading value to the given folder-list collector and emits nothing
 * else.
 */
package lv.inbox.v2.folderlist.data

import kotlinx.coroutines.flow.FlowCollector

import lv.inbox.v2.folderlist.model.FolderModel
import lv.inbox.v2.messagelist.util.DataState

internal class UpdateFolderLoadingEmitter {
    suspend operator fun invoke(collector: FlowCollector<DataState<List<FolderModel>>>) {
        collector.emit(DataState.loading())
    }
}
