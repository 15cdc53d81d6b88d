/*
 * Keeps the local folder table for each account. Screens watch an account's folders, and the
 * recent totals for every account, as Room flows. The repository rewrites the table from the
 * server list through replaceFolders and changes single recent counts through setRecent or
 * updateRecentForFolder. Both two-step writes run in one transaction, so observers never see the
 * table between the delete and the insert.
 */
package lv.inbox.v2.folderlist.datasource.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import lv.inbox.v2.folderlist.model.AccountWithRecent
import lv.inbox.v2.folderlist.model.FolderModel

@Dao
abstract class FolderDao {
    /**
     * Sorting by fullname puts a parent path such as "INBOX" before its children "INBOX/…",
     * because a prefix sorts first.
     */
    @Query("SELECT * FROM folders WHERE account = :account ORDER BY fullname")
    abstract fun observeFolders(account: String): Flow<List<FolderModel>>

    /**
     * Sums recent over all folders of each account. For example, folders with 2 and 3 give one row
     * with 5. Accounts with no rows are absent.
     */
    @Query("SELECT account, SUM(recent) AS recent FROM folders GROUP BY account")
    abstract fun observeRecents(): Flow<List<AccountWithRecent>>

    /**
     * REPLACE lets a row whose (account, fullname) key already exists overwrite the old one
     * instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertFolders(folders: List<FolderModel>)

    /**
     * The literal is the same string as Folder.OUTBOX. Rows of other accounts are never touched.
     */
    @Query("DELETE FROM folders WHERE account = :account AND fullname != 'INBOX/outbox'")
    abstract suspend fun deleteServerFolders(account: String)

    /** The server's list replaces the account's folders; the local outbox row stays. */
    @Transaction
    open suspend fun replaceFolders(account: String, folders: List<FolderModel>) {
        deleteServerFolders(account)
        // Whatever account the decoded rows carry is overwritten with this one. If the server list
        // contains the outbox, REPLACE overwrites the row that was kept.
        insertFolders(folders.map { it.copy(account = account) })
    }

    @Query("UPDATE folders SET recent = :recent WHERE account = :account AND fullname = :folder")
    abstract suspend fun setRecent(account: String, folder: String, recent: Long): Int

    /** Sets a folder's recent count, adding the folder row when the server list has none (the outbox). */
    @Transaction
    open suspend fun updateRecentForFolder(account: String, folder: String, recent: Long) {
        // setRecent returns the number of rows it updated. A result of 0 means no row has that
        // key, so one is inserted and its other counters take their defaults.
        if (setRecent(account, folder, recent) == 0) {
            insertFolders(listOf(FolderModel(fullname = folder, recent = recent, account = account)))
        }
    }
}
