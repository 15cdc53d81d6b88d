package lv.inbox.v2.labels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One of the user's labels; its flag bit is `Envelope.flagmaps["LABEL" + id]`. */
@Serializable
data class UserLabel(
    @SerialName("id") val id: Int,
    val name: String,
    val color: String = "",
)
