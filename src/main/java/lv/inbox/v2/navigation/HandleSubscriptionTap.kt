/*
 * Routes a subscription tap to handleSubscriptionClick and gives it an OpenSubscriptionDialog
 * bound to the shared flag, so that call decides whether the dialog appears.
 */
package lv.inbox.v2.navigation

import android.content.Context
import androidx.compose.runtime.MutableState

internal class HandleSubscriptionTap(
    private val context: Context,
    private val showSubscriptionDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        handleSubscriptionClick(
            context = context,
            onShowDialog = OpenSubscriptionDialog(showSubscriptionDialog),
        )
    }
}
