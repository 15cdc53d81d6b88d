/*
 * One sender identity. Every field has a default, so any of them may be absent.
 */
package lv.inbox.v2.compose.model

data class Identity(
    val signature_id: String? = null,
    val fullname: String? = null,
    val fromemail: String? = null,
    val isSigFirst: Boolean = false,
)
