/*
 * Marks the compose action as reply-all and emits the "RE:"-prefixed subject.
 */
package lv.inbox.v2.compose.data

import lv.inbox.v2.message.model.Message

internal suspend fun ComposeViewModel.emitReplyAllSubject(message: Message) {

    _composeAction.value = ComposeAction.REPLY_ALL.action
    _subjectText.emit("RE: ${message.subject}")
}
