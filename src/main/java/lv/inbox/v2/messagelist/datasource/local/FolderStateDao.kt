/*
 * Room access to one stored state row per folder and account, read when syncing and replaced or
 * removed as a whole.
 */
package lv.inbox.v2.messagelist.datasource.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import lv.inbox.v2.messagelist.model.FolderStateModel

@Dao
interface FolderStateDao {
    /**
     * Returns null when the folder has never been stored for this account.
     */
    @Query("SELECT * FROM folder_state WHERE folder = :folder AND account = :account")
    suspend fun getFolderState(folder: String, account: String): FolderStateModel?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFolderState(state: FolderStateModel)

    /**
     * Deleting a missing row is a no-op.
     */
    @Query("DELETE FROM folder_state WHERE folder = :folder AND account = :account")
    suspend fun deleteFolderState(folder: String, account: String)
}
