/*
 * Marks the compose action as forward, then emits the prefixed subject.
 */
package lv.inbox.v2.compose.data

import lv.inbox.v2.message.model.Message

internal suspend fun ComposeViewModel.emitForwardSubject(message: Message) {

    _composeAction.value = ComposeAction.FORWARD.action
    // A subject of "Hi" becomes "FWD: Hi".
    _subjectText.emit("FWD: ${message.subject}")
}
