/*
 * Works like SubscriptionClickAction, but on each call it passes handleSubscriptionClick a new
 * ShowSubscriptionDialogFromLinkAction built on the shared flag.
 */
package lv.inbox.v2.navigation

import android.content.Context
import androidx.compose.runtime.MutableState

internal class SubscriptionClickFromLinkAction(
    private val context: Context,
    private val showSubscriptionDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        handleSubscriptionClick(
            context,
            ShowSubscriptionDialogFromLinkAction(showSubscriptionDialogDelegate),
        )
    }
}
