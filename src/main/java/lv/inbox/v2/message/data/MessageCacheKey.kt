package lv.inbox.v2.message.data

/** Key of MessageViewModel.messageState: one loaded message per folder and uid. */
data class MessageCacheKey(val folder: String, val msguid: Long)
