/*
 * Suspend wrapper that asks the folder view model to refresh folders for all accounts.
 */
package lv.inbox.v2.account

import lv.inbox.v2.folderlist.data.FolderViewModel

internal suspend fun refreshFolders(folderViewModel: FolderViewModel) {
    folderViewModel.refreshFoldersForAllAccounts()
}
