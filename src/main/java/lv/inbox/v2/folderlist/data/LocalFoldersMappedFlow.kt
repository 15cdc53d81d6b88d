package lv.inbox.v2.folderlist.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import lv.inbox.v2.folderlist.model.FolderModel
import lv.inbox.v2.messagelist.util.DataState

class LocalFoldersMappedFlow(
    private val upstream: Flow<List<FolderModel>>
) : Flow<DataState<List<FolderModel>>> {

    /**
     * Each call collects the upstream again in the caller's coroutine, so every folder list it
     * emits reaches the collector through GetLocalFoldersMapCollector.
     */
    override suspend fun collect(collector: FlowCollector<DataState<List<FolderModel>>>) {
        upstream.collect(GetLocalFoldersMapCollector(collector))
    }
}
