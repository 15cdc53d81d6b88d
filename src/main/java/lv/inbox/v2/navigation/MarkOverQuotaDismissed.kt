/*
 * Callback that sets the shared overQuotaDismissed flag to true; calling it again changes nothing.
 */
package lv.inbox.v2.navigation

import androidx.compose.runtime.MutableState

private class MarkOverQuotaDismissed(
    private val overQuotaDismissed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        overQuotaDismissed.value = true
    }
}
