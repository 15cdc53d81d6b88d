/*
 * Wraps each folder list from upstream into a data state with a null first argument and forwards
 * it to the held collector.
 */
package lv.inbox.v2.folderlist.data

import kotlinx.coroutines.flow.FlowCollector
import lv.inbox.v2.folderlist.model.FolderModel
import lv.inbox.v2.messagelist.util.DataState

class ExecuteMapCollector(private val collector: FlowCollector<DataState<List<FolderModel>>>) :
    FlowCollector<List<FolderModel>> {
    override suspend fun emit(value: List<FolderModel>) {
        collector.emit(DataState.data(null, value))
    }
}
