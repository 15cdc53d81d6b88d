/*
 * Binds a possibly null message to a forward callback as a no-argument function object.
 */
package lv.inbox.v2.message.ui

import lv.inbox.v2.message.model.Message

internal class ForwardMessageAction(
    private val message: Message?,
    private val onForwardClick: (Message) -> Unit
) : () -> Unit {
    override fun invoke() {
        // With a null message the call does nothing, so the callback never receives null.
        message?.let(onForwardClick)
    }
}
