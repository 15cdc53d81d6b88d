/*
 * Bridges SubscriptionClickAction, which reports through a MutableState, to a plain callback: a
 * throwaway state starts false, and it is read right after the call, so only a change made during
 * the call triggers onShowDialog.
 */
package lv.inbox.v2.navigation

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import lv.inbox.v2.navigation.graph.SubscriptionClickAction

/**
 * A tap on a purchase offer, decided by [SubscriptionClickAction]: with Play services the in-app
 * subscription dialog opens ([onShowDialog]); without them the premium web page.
 */
internal fun handleSubscriptionClick(context: Context, onShowDialog: () -> Unit) {
    val showDialog = mutableStateOf(false)
    SubscriptionClickAction(context, showDialog)()
    if (showDialog.value) onShowDialog()
}
