/*
 * Wraps each list of accounts with recents from upstream into a data state, with null as the first
 * argument, and forwards it downstream.
 */
package lv.inbox.v2.folderlist.data

import kotlinx.coroutines.flow.FlowCollector
import lv.inbox.v2.folderlist.model.AccountWithRecent
import lv.inbox.v2.messagelist.util.DataState

class GetAllFoldersRecentsMapCollector(private val collector: FlowCollector<DataState<List<AccountWithRecent>>>) :
    FlowCollector<List<AccountWithRecent>> {
    override suspend fun emit(value: List<AccountWithRecent>) {
        collector.emit(DataState.data(null, value))
    }
}
