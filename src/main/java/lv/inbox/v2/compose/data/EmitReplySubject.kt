/*
 * Marks the compose action as reply and emits the "RE:"-prefixed subject.
 */
package lv.inbox.v2.compose.data

import lv.inbox.v2.message.model.Message

internal suspend fun ComposeViewModel.emitReplySubject(message: Message) {

    _composeAction.value = ComposeAction.REPLY.action
    _subjectText.emit("RE: ${message.subject}")
}
