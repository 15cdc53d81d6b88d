/*
 * Shows the subscription dialog by setting its shared flag to true; HandleSubscriptionTap passes
 * it on as the dialog callback.
 */
package lv.inbox.v2.navigation

import androidx.compose.runtime.MutableState

internal class OpenSubscriptionDialog(
    private val showSubscriptionDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSubscriptionDialog.value = true
    }
}
