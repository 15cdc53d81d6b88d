/*
 * Adapts a data-state collector to take plain folder lists, wrapping each with a null first
 * argument before emitting it downstream.
 */
package lv.inbox.v2.folderlist.data

import kotlinx.coroutines.flow.FlowCollector
import lv.inbox.v2.folderlist.model.FolderModel
import lv.inbox.v2.messagelist.util.DataState

class GetLocalFoldersMapCollector(private val collector: FlowCollector<DataState<List<FolderModel>>>) :
    FlowCollector<List<FolderModel>> {
    override suspend fun emit(value: List<FolderModel>) {
        collector.emit(DataState.data(null, value))
    }
}
