package lv.inbox.v2.compose.model

/** The sender identities of the account (GET identities) and the index of the default one. */
data class Alias(
    val identities: List<Identity>? = null,
    val default_identity: Int = 0,
)
