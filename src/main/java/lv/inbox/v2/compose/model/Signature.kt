package lv.inbox.v2.compose.model

/** A signature (GET signatures/{id}): its HTML. */
data class Signature(val signature: String? = null)
