/*
 * Holds one mail party as a display name and an address, both empty when omitted.
 */
package lv.inbox.v2.messagelist.model

import kotlinx.serialization.Serializable

@Serializable
data class EmailAddress(
    val personal: String = "",
    val address: String = "",
)
