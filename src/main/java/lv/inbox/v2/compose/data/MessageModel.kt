package lv.inbox.v2.compose.data

/** A message saved to the outbox: its row id. */
data class MessageModel(val id: Long)
