/*
 * A no-argument callback whose invoke body is empty, so calling it changes nothing.
 */
package lv.inbox.v2.message.ui

private class NoOpFromPickerAction : () -> Unit {
    override fun invoke() {
    }
}
