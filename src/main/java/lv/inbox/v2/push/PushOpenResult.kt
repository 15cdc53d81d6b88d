package lv.inbox.v2.push

/** Where a tapped push notification leads. */
sealed class PushOpenResult {
	/** The message can't be found or opened: show the message list. */
	data object OpenHome : PushOpenResult()

	/** [encodedEnvelope] is the envelope as URI-encoded JSON, ready to travel in a navigation route. */
	data class OpenMessage(
		val encodedEnvelope: String,
		val action: Int,
		val time: String?,
	) : PushOpenResult()
}
