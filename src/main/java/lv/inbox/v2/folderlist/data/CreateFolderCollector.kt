/*
 * Adapts a data-state collector to accept plain folder lists, wrapping each list before passing it
 * on, one emit per list.
 */
package lv.inbox.v2.folderlist.data

import kotlinx.coroutines.flow.FlowCollector
import lv.inbox.v2.folderlist.model.FolderModel
import lv.inbox.v2.messagelist.util.DataState

class CreateFolderCollector(private val collector: FlowCollector<DataState<List<FolderModel>>>) :
    FlowCollector<List<FolderModel>> {
    override suspend fun emit(value: List<FolderModel>) {
        collector.emit(DataState.data(null, value))
    }
}
