/*
 * Converts a throwable into an error state emitted on the given folder-list collector; the
 * throwable itself is not rethrown.
 */
package lv.inbox.v2.folderlist.data

import java.nio.channels.UnresolvedAddressException
import kotlinx.coroutines.flow.FlowCollector
import lv.inbox.v2.folderlist.model.FolderModel
import lv.inbox.v2.messagelist.util.DataState
import lv.inbox.v2.network.NetworkError

internal class ExecuteErrorHandler {
    suspend operator fun invoke(errorCollector: FlowCollector<DataState<List<FolderModel>>>, e: Throwable) {
        // The NoInternetOrDns value, matched by equality, and any UnresolvedAddressException share
        // one message; every other throwable yields an empty one.
        val message = when {
            e == NetworkError.NoInternetOrDns -> "No internet connection"
            e is UnresolvedAddressException -> "No internet connection"
            else -> ""
        }
        errorCollector.emit(DataState.error(message))
    }
}
