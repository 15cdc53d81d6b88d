/*
 * On each call, passes the context and a new ShowSubscriptionDialogAction on the shared flag to
 * handleSubscriptionClick.
 */
package lv.inbox.v2.navigation

import android.content.Context
import androidx.compose.runtime.MutableState

internal class SubscriptionClickAction(
    private val context: Context,
    private val showSubscriptionDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        handleSubscriptionClick(
            context,
            ShowSubscriptionDialogAction(showSubscriptionDialogDelegate),
        )
    }
}
