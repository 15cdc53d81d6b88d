package lv.inbox.v2.sync.envelopes

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One queued action on one message, kept until the server has it. */
@Entity(tableName = "envelope_sync_helper")
data class EnvelopSyncHelperModel(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val account: String,
    val folder: String,
    val msguid: Long,
    val code: Int,
    val targetFolder: String = "",
)
