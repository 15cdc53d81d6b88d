/*
 * Adapts a data-state collector to accept raw HTTP responses, wrapping each response with null as
 * the first argument before forwarding it.
 */
package lv.inbox.v2.folderlist.data

import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.flow.FlowCollector
import lv.inbox.v2.messagelist.util.DataState

class DeleteFolderCollector(private val collector: FlowCollector<DataState<HttpResponse>>) :
    FlowCollector<HttpResponse> {
    override suspend fun emit(value: HttpResponse) {
        collector.emit(DataState.data(null, value))
    }
}
