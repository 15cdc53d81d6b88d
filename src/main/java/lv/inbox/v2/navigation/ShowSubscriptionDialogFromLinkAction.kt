/*
 * Sets the shared subscription dialog flag to true, which has the same effect as
 * ShowSubscriptionDialogAction.
 */
package lv.inbox.v2.navigation

import androidx.compose.runtime.MutableState

internal class ShowSubscriptionDialogFromLinkAction(
    private val showSubscriptionDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSubscriptionDialogDelegate.value = true
    }
}
