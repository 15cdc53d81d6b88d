/*
 * Wraps a no-argument callback as a function object. Invoking it simply forwards to onMediaClick.
 */
package lv.inbox.v2.account

@Suppress("FunctionName")
internal class MediaClickAction(private val onMediaClick: () -> Unit) : () -> Unit {
    override fun invoke() {
        onMediaClick()
    }
}
