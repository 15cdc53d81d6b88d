package lv.inbox.v2.messagelist.model

import androidx.room.Entity
import kotlinx.serialization.Serializable

/**
 * One message header as the mail API sends it and the envelope table keeps it. `datetime` and
 * `recievedDateTime` come as "EEE, dd MMM yyyy HH:mm:ss Z"; the repository fills `account`,
 * `datetime` (without zone) and `receivedDateISO` (sortable) before storing.
 */
@Serializable
@Entity(tableName = "envelopes", primaryKeys = ["account", "folder", "msguid"])
data class EnvelopeModel(
    val id: String = "",
    val msguid: Long = 0,
    val folder: String = "",
    val account: String = "",
    val subject: String? = null,
    val fromAddress: String? = null,
    val flags: Int = 0,
    val internalEmail: Boolean = false,
    val date: String = "",
    val datetime: String = "",
    val recievedDateTime: String? = null,
    val receivedDateISO: String = "",
) {
    /** The search answers with one empty envelope when nothing matched. */
    fun nullEnvelope(): Boolean = id.isBlank() && msguid <= 0L
}
