/*
 * Wraps the delete callback as a no-argument function object that forwards each call to it.
 */
package lv.inbox.v2.message.ui

internal class DeleteConfirmAction(
    private val onDeleteClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onDeleteClick()
    }
}
