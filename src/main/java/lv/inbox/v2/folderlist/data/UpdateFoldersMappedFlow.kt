/*
 * Turns a plain folder-list flow into DataState values by routing upstream emissions through an
 * UpdateFoldersMappedCollector.
 */
package lv.inbox.v2.folderlist.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import lv.inbox.v2.folderlist.model.FolderModel
import lv.inbox.v2.messagelist.util.DataState

class UpdateFoldersMappedFlow(
    private val upstream: Flow<List<FolderModel>>
) : Flow<DataState<List<FolderModel>>> {

    /**
     * Each collect call collects the upstream again and suspends until it completes.
     */
    override suspend fun collect(collector: FlowCollector<DataState<List<FolderModel>>>) {
        upstream.collect(UpdateFoldersMappedCollector(collector))
    }
}
