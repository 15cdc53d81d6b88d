package lv.inbox.v2.folderlist.data

import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.flow.FlowCollector
import lv.inbox.v2.messagelist.util.DataState

/**
 * Wraps each raw HttpResponse in a data state; the status code is not inspected here.
 */
class DeleteFolderCollector<T>(private val flow: FlowCollector<DataState<HttpResponse>>) :
    FlowCollector<HttpResponse> {
    override suspend fun emit(value: HttpResponse) {
        flow.emit(DataState.data(null, value))
    }
}
