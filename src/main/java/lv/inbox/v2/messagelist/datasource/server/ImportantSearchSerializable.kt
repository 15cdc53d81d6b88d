/*
 * Serializable request body that asks for important messages, and by default lists the single
 * folder "ALL".
 */
package lv.inbox.v2.messagelist.datasource.server

import kotlinx.serialization.Serializable

@Serializable
data class ImportantSearchSerializable(
    val folders: Array<String> = arrayOf("ALL"),
    val important: Boolean = true,
)
