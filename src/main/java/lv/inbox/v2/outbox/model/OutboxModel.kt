/*
 * The Room entity for one outbox row; status holds STATUS_QUEUED or STATUS_PROCESSING, and
 * OutboxDao's queries embed these constants.
 */
package lv.inbox.v2.outbox.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A message waiting in the outbox: [json] is the serialized MessageData, [uid] the compose action
 * (ComposeAction.DRAFT saves a draft), [action] the flag to set on the original ("ANSWERED"/"FORWARDED").
 * A failed send stays queued with its error and try count, so the next run sends it again.
 */
@Entity(tableName = "outbox")
data class OutboxModel(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val account: String,
    val uid: Int,
    val action: String,
    val json: String,
    val subject: String,
    val to: String,
    val modifiedDate: Long,
    val trys: Int,
    val sendOn: Long,
    val folderId: String?,
    val originalUID: Long,
    val attachemntCloudSaved: Boolean,
    val hasUnuploadedAttachment: Boolean,
    val emailFrom: String,
    val status: Int = STATUS_QUEUED,
    val errorCode: Int? = null,
    val errorMessage: String? = null,
) {
    /**
     * The values are stored in rows and inlined into OutboxDao's SQL, so changing them would
     * reinterpret rows already saved.
     */
    companion object {
        /**
         * New rows start in this state unless another status is given.
         */
        const val STATUS_QUEUED = 0
        const val STATUS_PROCESSING = 1
    }
}
