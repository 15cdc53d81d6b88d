/*
 * Presents a flow of folder lists as a flow of data states: each collect call collects the
 * upstream anew through an ExecuteMapCollector, so every list arrives wrapped.
 */
package lv.inbox.v2.folderlist.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import lv.inbox.v2.folderlist.model.FolderModel
import lv.inbox.v2.messagelist.util.DataState

class ExecuteMapFlow(private val upstream: Flow<List<FolderModel>>) :
    Flow<DataState<List<FolderModel>>> {
    override suspend fun collect(collector: FlowCollector<DataState<List<FolderModel>>>) {
        upstream.collect(ExecuteMapCollector(collector))
    }

}
