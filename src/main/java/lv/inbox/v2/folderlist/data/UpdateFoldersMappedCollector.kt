/*
 * Wraps each folder list from upstream in DataState.data, with null as first argument, and passes
 * it straight downstream.
 */
package lv.inbox.v2.folderlist.data

import kotlinx.coroutines.flow.FlowCollector

import lv.inbox.v2.folderlist.model.FolderModel
import lv.inbox.v2.messagelist.util.DataState

class UpdateFoldersMappedCollector(
    private val downstream: FlowCollector<DataState<List<FolderModel>>>
) : FlowCollector<List<FolderModel>> {
    override suspend fun emit(value: List<FolderModel>) {
        downstream.emit(DataState.data(null, value))
    }
}
