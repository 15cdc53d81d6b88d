/*
 * Serializable record that pairs an account string with a Long recent value.
 */
package lv.inbox.v2.folderlist.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountWithRecent(
    val account: String,
    val recent: Long,
)
