/*
 * Room access to the locally cached message envelopes, each row scoped by folder and account.
 * Paged reads, searches and single-row Flows feed the list screens, while the sync side
 * bulk-inserts with replace, deletes vanished UIDs and rewrites the integer flags field. Two open
 * methods group several statements under @Transaction so they apply together. Flags are combined
 * bitwise in SQL, so callers pass bit masks rather than whole values except in setFlags.
 */
package lv.inbox.v2.messagelist.datasource.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import lv.inbox.v2.messagelist.model.EnvelopeModel
import lv.inbox.v2.messagelist.model.FlagChange

@Dao
abstract class EnvelopeDao {
    /**
     * Newest first; msguid DESC breaks ties between equal dates so paging stays stable, e.g. limit
     * 50 offset 50 returns rows 51 to 100 of that fixed order.
     */
    @Query(
        "SELECT * FROM envelopes WHERE folder = :folder AND account = :account " +
            "ORDER BY receivedDateISO DESC, msguid DESC LIMIT :limit OFFSET :offset",
    )
    abstract suspend fun getEnvelopes(limit: Int, offset: Int, folder: String, account: String): List<EnvelopeModel>

    /**
     * Returns how many rows were deleted; UIDs not cached in this folder and account are ignored.
     */
    @Query("DELETE FROM envelopes WHERE msguid IN (:msguids) AND folder = :folder AND account = :account")
    abstract suspend fun deleteByMsgUids(msguids: List<Long>, folder: String, account: String): Int

    /**
     * Overwrites the whole flags value rather than setting single bits.
     */
    @Query("UPDATE envelopes SET flags = :flags WHERE msguid = :msguid AND folder = :folder AND account = :account")
    abstract suspend fun setFlags(msguid: Long, flags: Int, folder: String, account: String)

    /**
     * All setFlags calls share one transaction, so either every change lands or none does; an
     * empty list writes nothing.
     */
    @Transaction
    open suspend fun updateFlagsForMultipleRecords(changes: List<FlagChange>, folder: String, account: String) {
        changes.forEach { setFlags(it.msguid, it.flags, folder, account) }
    }

    @Query("SELECT EXISTS(SELECT 1 FROM envelopes WHERE msguid = :msguid AND folder = :folder AND account = :account)")
    abstract suspend fun existsByMsgUid(msguid: Long, folder: String, account: String): Boolean

    /**
     * A row whose key conflicts with an existing one is replaced wholesale, so a refetched
     * envelope overwrites local flags.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertEnvelopes(envelopes: List<EnvelopeModel>)

    /** Messages queued for delete: the server may still list them unread, the user no longer sees them. */
    @Query("SELECT msguid FROM envelope_sync_helper WHERE folder = :folder AND account = :account AND code = 1")
    abstract suspend fun getBogusUnreadMsguids(folder: String, account: String): List<Long>

    /**
     * Clears only bit 2 and keeps the others: flags 3 becomes 1.
     */
    @Query("UPDATE envelopes SET flags = (flags & ~2) WHERE folder = :folder AND account = :account AND msguid IN (:unread)")
    abstract suspend fun markUnseen(unread: List<Long>, folder: String, account: String)

    /**
     * Sets bit 2 on every row of the folder whose UID is absent from the list: flags 1 becomes 3.
     */
    @Query("UPDATE envelopes SET flags = (flags | 2) WHERE folder = :folder AND account = :account AND msguid NOT IN (:unread)")
    abstract suspend fun markSeenExcept(unread: List<Long>, folder: String, account: String)

    /** The server's unread list is the truth: those are unread, every other envelope of the folder read. */
    @Transaction
    open suspend fun syncUnreadState(unread: List<Long>, folder: String, account: String) {
        // The two lists of rows are disjoint, so order does not matter; the transaction keeps
        // readers from seeing one half applied.
        markUnseen(unread, folder, account)
        markSeenExcept(unread, folder, account)
    }

    /**
     * The Flow emits again after changes to the table and emits null while no row matches.
     */
    @Query("SELECT * FROM envelopes WHERE msguid = :msguid AND folder = :folder AND account = :account")
    abstract fun getEnvelopeByMsguid(msguid: Long, folder: String, account: String): Flow<EnvelopeModel?>

    /**
     * Subject must match exactly, case included.
     */
    @Query("SELECT * FROM envelopes WHERE msguid = :msguid AND folder = :folder AND account = :account AND subject = :subject")
    abstract fun getEnvelopeByMsguidAndSubject(msguid: Long, folder: String, account: String, subject: String): Flow<EnvelopeModel?>

    /**
     * The sender matches as a substring, and only the newest match is emitted because of LIMIT 1.
     */
    @Query(
        "SELECT * FROM envelopes WHERE folder = :folder AND account = :account AND subject = :subject " +
            "AND fromAddress LIKE '%' || :from || '%' ORDER BY receivedDateISO DESC LIMIT 1",
    )
    abstract fun getEnvelopeBySubjectAndFrom(folder: String, account: String, subject: String, from: String): Flow<EnvelopeModel?>

    /**
     * Rows come back in no guaranteed order.
     */
    @Query("SELECT * FROM envelopes WHERE msguid IN (:msguids) AND folder = :folder AND account = :account")
    abstract suspend fun getEnvelopesWithMsgUids(msguids: List<Long>, folder: String, account: String): List<EnvelopeModel>?

    @Query(
        "UPDATE envelopes SET flags = CASE WHEN :isTrue THEN (flags | :messageFlags) ELSE (flags & ~:messageFlags) END " +
            "WHERE msguid IN (:msgUidList) AND folder = :folderName AND account = :account",
    )
    /**
     * With isTrue the mask bits are ORed in, otherwise cleared: flags 5, mask 4, isTrue false
     * gives 1.
     */
    abstract suspend fun updateFlags(messageFlags: Int, msgUidList: List<Long>, isTrue: Boolean, folderName: String, account: String)

    /**
     * Same rows as getEnvelopesWithMsgUids, but ordered newest first.
     */
    @Query("SELECT * FROM envelopes WHERE msguid IN (:msguids) AND folder = :folder AND account = :account ORDER BY receivedDateISO DESC")
    abstract suspend fun fetchByMsgIds(msguids: List<Long>, folder: String, account: String): List<EnvelopeModel>

    /**
     * An empty query or fieldQuery turns that filter off; query searches subject and sender,
     * fieldQuery only the subject, and both must match when both are given.
     */
    @Query(
        "SELECT * FROM envelopes WHERE folder = :folder AND account = :account " +
            "AND (:query = '' OR subject LIKE '%' || :query || '%' OR fromAddress LIKE '%' || :query || '%') " +
            "AND (:fieldQuery = '' OR subject LIKE '%' || :fieldQuery || '%') " +
            "ORDER BY receivedDateISO DESC LIMIT :limit OFFSET :offset",
    )
    abstract suspend fun searchEnvelopes(
        query: String,
        folder: String,
        account: String,
        limit: Int,
        offset: Int,
        fieldQuery: String,
    ): List<EnvelopeModel>

    /** Local search in subject and sender; "*" (or a trailing "*") matches everything. */
    open suspend fun fetchEnvelopes(
        query: String,
        folder: String,
        account: String,
        limit: Int,
        offset: Int,
        fieldQuery: String = "",
    ): List<EnvelopeModel> = searchEnvelopes(query.trim().trimEnd('*'), folder, account, limit, offset, fieldQuery)

    /**
     * Looks at every folder and account, not one.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM envelopes)")
    abstract suspend fun hasEnvelopes(): Boolean

    /**
     * Returns the deleted row count, which is zero for an empty folder.
     */
    @Query("DELETE FROM envelopes WHERE folder = :folder AND account = :account")
    abstract suspend fun purgeFolder(folder: String, account: String): Int

    /**
     * Returns the subset of the given UIDs that is cached here, in no guaranteed order.
     */
    @Query("SELECT msguid FROM envelopes WHERE msguid IN (:msguids) AND folder = :folder AND account = :account")
    abstract suspend fun filterExistingMsgUids(msguids: List<Long>, folder: String, account: String): List<Long>

    /**
     * Deletes the same rows as purgeFolder but drops the count.
     */
    @Query("DELETE FROM envelopes WHERE folder = :folder AND account = :account")
    abstract suspend fun deleteAllEnvelopesForFolderAndAccount(folder: String, account: String)
}
