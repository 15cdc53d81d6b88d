/*
 * Wraps every HttpResponse of the notification turn-off request in DataState.data and forwards it
 * downstream.
 */
package lv.inbox.v2.folderlist.data

import io.ktor.client.statement.HttpResponse

import kotlinx.coroutines.flow.FlowCollector

import lv.inbox.v2.messagelist.util.DataState

internal class TurnOffNotificationCollector(
    private val downstream: FlowCollector<DataState<HttpResponse>>
) : FlowCollector<HttpResponse> {
    override suspend fun emit(response: HttpResponse) {
        // Responses pass through unchanged with a null first argument, regardless of HTTP status.
        downstream.emit(DataState.data(null, response))
    }
}
