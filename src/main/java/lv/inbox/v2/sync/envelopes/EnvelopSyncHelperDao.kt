/*
 * Stores queued actions with generated ids, so repeats of the same action are kept as separate
 * rows. Pending UIDs are read by account, code and folder. delete removes every matching row for
 * the listed UIDs.
 */
package lv.inbox.v2.sync.envelopes

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface EnvelopSyncHelperDao {
    @Insert
    suspend fun insertAll(actions: List<EnvelopSyncHelperModel>)

    @Query("SELECT msguid FROM envelope_sync_helper WHERE account = :account AND code = :code AND folder = :folder")
    suspend fun getPendingMsgUids(account: String, code: Int, folder: String): List<Long>

    @Query("SELECT * FROM envelope_sync_helper")
    suspend fun getAll(): List<EnvelopSyncHelperModel>

    @Query("DELETE FROM envelope_sync_helper WHERE account = :account AND folder = :folder AND code = :code AND msguid IN (:msguids)")
    suspend fun delete(account: String, folder: String, code: Int, msguids: List<Long>)
}
