/*
 * Room DAO over the msguids table, where each row ties one message UID to a folder name and an
 * account. Callers insert UIDs with replace-on-conflict, test whether a single UID is stored, read
 * UIDs page by page from the highest value down, and delete them at single-UID, folder, account or
 * whole-table scope. Every query except deleteAllMsgUidSet filters on both folderName and account,
 * so the same UID may appear under different folders or accounts.
 */
package lv.inbox.v2.messagelist.datasource.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import lv.inbox.v2.messagelist.model.MsgUIDSetRepoModel

@Dao
interface MsgUIDSetDao {
    @Query(
        "DELETE FROM msguids WHERE folderName = :folderName " +
            "AND " +
            "account = :account",
    )
    suspend fun deleteAllMsgUidSetForFolderAndAccount(
        folderName: String,
        account: String,
    )

    @Query("DELETE FROM msguids WHERE account = :account")
    suspend fun deleteAllMsgUidSetForAccount(account: String)

    @Query("DELETE FROM msguids")
    suspend fun deleteAllMsgUidSet()

    /**
     * A row is removed only when its UID, folder and account all match; the returned count leaves
     * out UIDs that were not stored for that folder and account.
     */
    @Query(
        "DELETE FROM msguids " +
            "WHERE folderName = :folderName AND account = :account AND msguids IN (:msgUids)",
    )
    suspend fun deleteByMsgUids(
        msgUids: List<Long>,
        folderName: String,
        account: String,
    ): Int

    /**
     * REPLACE overwrites a row that clashes with an existing row's unique key instead of failing,
     * so inserting the same UID again does not throw.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMsgUID(msgUIDDbModel: MsgUIDSetRepoModel)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAllMsgUIDs(msgUIDs: List<MsgUIDSetRepoModel>)

    /**
     * The inner LIMIT 1 lets EXISTS stop at the first matching row.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM msguids WHERE msguids = :msguid AND folderName = :folderName AND account = :account LIMIT 1)")
    suspend fun existsByMsgUid(
        msguid: Long,
        folderName: String,
        account: String,
    ): Boolean

    /**
     * Offset paging from the highest UID down: limit 50 with offset 100 returns the 101st to 150th
     * highest UIDs.
     */
    @Query(
        "SELECT msguids FROM msguids WHERE folderName = :folderName AND account = :account " +
            "ORDER BY msguids DESC LIMIT :limit OFFSET :offset",
    )
    suspend fun getMsgUidSetByLimit(
        limit: Int,
        folderName: String,
        offset: Int,
        account: String,
    ): List<Long>

    /** Returns the number of rows removed. */
    @Query("DELETE FROM msguids WHERE folderName = :folderName AND account = :account")
    suspend fun purgeFolder(folderName: String, account: String): Int
}
