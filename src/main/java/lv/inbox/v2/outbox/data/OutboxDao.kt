/*
 * Room access to the outbox table: inserts, per-account observation, queue reads and status
 * changes, with every list sorted by sendOn ascending so the earliest scheduled message comes
 * first.
 */
package lv.inbox.v2.outbox.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import lv.inbox.v2.outbox.model.OutboxModel

@Dao
interface OutboxDao {
    /**
     * Returns the row id Room assigns to the new row.
     */
    @Insert
    suspend fun insert(item: OutboxModel): Long

    @Query("SELECT * FROM outbox WHERE account = :account ORDER BY sendOn")
    fun observeAllOutbox(account: String): Flow<List<OutboxModel>>

    @Query("SELECT * FROM outbox ORDER BY sendOn")
    suspend fun getAllOutboxModels(): List<OutboxModel>

    @Query("SELECT * FROM outbox WHERE status = ${OutboxModel.STATUS_QUEUED} ORDER BY sendOn")
    suspend fun getQueuedOutboxModels(): List<OutboxModel>

    @Query("UPDATE outbox SET status = :status WHERE id = :id")
    suspend fun updateOutboxStatus(id: Long, status: Int)

    /**
     * Moves every processing row back to queued, so getQueuedOutboxModels returns it again.
     */
    @Query("UPDATE outbox SET status = ${OutboxModel.STATUS_QUEUED} WHERE status = ${OutboxModel.STATUS_PROCESSING}")
    suspend fun resetAllProcessingToQueued()

    /**
     * Recording an error also requeues the row and raises trys by one; a row with trys 2 reads 3
     * after this call.
     */
    @Query("UPDATE outbox SET status = ${OutboxModel.STATUS_QUEUED}, errorCode = :errorCode, errorMessage = :errorMessage, trys = trys + 1 WHERE id = :id")
    suspend fun addOutboxError(id: Long, errorCode: Int, errorMessage: String)

    @Query("DELETE FROM outbox WHERE id = :id")
    suspend fun deleteOutboxModelById(id: Long)
}
