package lv.inbox.v2.push

/** What a push notification names: the message to open and the compose action to open it with. */
data class PushOpenParams(
	val account: String,
	val folderName: String,
	val msguid: Long,
	val subject: String,
	val from: String,
	val action: Int = PushOpenViewModel.DEFAULT_ACTION,
)
