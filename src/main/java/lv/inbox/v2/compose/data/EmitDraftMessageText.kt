/*
 * Pushes a draft's body text into the compose message-text flow.
 */
package lv.inbox.v2.compose.data

import lv.inbox.v2.message.model.Message

internal suspend fun ComposeViewModel.emitDraftMessageText(message: Message) {

    // A null body emits nothing.
    val messageText = message.messageText ?: return
    _messageText.emit(messageText)
}
