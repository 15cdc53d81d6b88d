/*
 * Converts a throwable into an error state emitted on a collector of account-with-recent lists,
 * without rethrowing it.
 */
package lv.inbox.v2.folderlist.data

import java.nio.channels.UnresolvedAddressException
import kotlinx.coroutines.flow.FlowCollector
import lv.inbox.v2.folderlist.model.AccountWithRecent
import lv.inbox.v2.messagelist.util.DataState
import lv.inbox.v2.network.NetworkError

internal class GetAllFoldersRecentsErrorHandler {
    suspend operator fun invoke(
        collector: FlowCollector<DataState<List<AccountWithRecent>>>,
        e: Throwable
    ) {
        // Equality catches the NoInternetOrDns value and the type check catches any
        // UnresolvedAddressException; both give the same message, and anything else gives an empty
        // one.
        val message = when {
            e == NetworkError.NoInternetOrDns -> "No internet connection"
            e is UnresolvedAddressException -> "No internet connection"
            else -> ""
        }
        collector.emit(DataState.error(message))
    }
}
