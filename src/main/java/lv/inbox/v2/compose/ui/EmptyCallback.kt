/*
 * A singleton callback that does nothing when invoked and returns Unit.
 */
package lv.inbox.v2.compose.ui

internal object EmptyCallback : () -> Unit {
    override fun invoke() {}
}
