/*
 * Converts a throwable into an error state emitted on a folder-list collector; the throwable is
 * consumed here rather than rethrown.
 */
package lv.inbox.v2.folderlist.data

import java.nio.channels.UnresolvedAddressException
import kotlinx.coroutines.flow.FlowCollector
import lv.inbox.v2.folderlist.model.FolderModel
import lv.inbox.v2.messagelist.util.DataState
import lv.inbox.v2.network.NetworkError

internal class GetLocalFoldersErrorHandler {
    suspend operator fun invoke(
        errorCollector: FlowCollector<DataState<List<FolderModel>>>,
        e: Throwable
    ) {
        // Either the NoInternetOrDns value or an UnresolvedAddressException produces the
        // connectivity message; all other throwables produce an empty message.
        val message = when {
            e == NetworkError.NoInternetOrDns -> "No internet connection"
            e is UnresolvedAddressException -> "No internet connection"
            else -> ""
        }
        errorCollector.emit(DataState.error(message))
    }
}
