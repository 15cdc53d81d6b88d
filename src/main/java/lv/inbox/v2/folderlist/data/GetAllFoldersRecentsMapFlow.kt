/*
 * Exposes an account-with-recent list flow as a flow of data states; each collect call collects
 * the upstream anew through a GetAllFoldersRecentsMapCollector that wraps every list.
 */
package lv.inbox.v2.folderlist.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import lv.inbox.v2.folderlist.model.AccountWithRecent
import lv.inbox.v2.messagelist.util.DataState

class GetAllFoldersRecentsMapFlow(private val upstream: Flow<List<AccountWithRecent>>) :
    Flow<DataState<List<AccountWithRecent>>> {
    override suspend fun collect(collector: FlowCollector<DataState<List<AccountWithRecent>>>) {
        upstream.collect(GetAllFoldersRecentsMapCollector(collector))
    }

}
