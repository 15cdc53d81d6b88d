/*
 * Sets the shared subscription dialog flag to true; ConfirmLoginAction sets such a flag back to
 * false.
 */
package lv.inbox.v2.navigation

import androidx.compose.runtime.MutableState

internal class ShowSubscriptionDialogAction(
    private val showSubscriptionDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSubscriptionDialogDelegate.value = true
    }
}
