/*
 * Shows an alert whose message follows the view model's purchase state. The buy button stays while
 * the state is IDLE or NOT_PAID, so a failed purchase can be tried again, and it disappears after
 * PURCHASED.
 */
package lv.inbox.v2.subscription

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import lv.inbox.mailapp.R

/**
 * The Mail Plus offer. "Subscribe" asks the store; the dialog then tells whether the purchase was
 * paid. Closing it in any way calls onConfirm, which reloads the user data.
 */
@Composable
fun SubscriptionDialog(
    purchaseViewModel: PurchaseViewModel,
    onConfirm: () -> Unit,
) {
    val state by purchaseViewModel.purchaseState.collectAsState()
    AlertDialog(
        modifier = Modifier.testTag("subscription_dialog"),
        onDismissRequest = onConfirm,
        title = { Text(stringResource(R.string.subscription_title)) },
        text = {
            Text(
                stringResource(
                    when (state) {
                        // Each state picks its own message. The when is exhaustive, so adding a
                        // state to the enum fails to compile until it gets a message here.
                        PurchaseViewModel.PurchaseState.IDLE -> R.string.subscription_text
                        PurchaseViewModel.PurchaseState.PURCHASED -> R.string.subscription_purchased
                        PurchaseViewModel.PurchaseState.NOT_PAID -> R.string.subscription_not_paid
                    }
                ),
                modifier = Modifier.testTag("subscription_message"),
            )
        },
        confirmButton = {
            if (state != PurchaseViewModel.PurchaseState.PURCHASED) {
                // purchase() sets the state at once, so the message changes on the next
                // recomposition, and the button is gone if the answer was paid.
                TextButton(
                    onClick = { purchaseViewModel.purchase() },
                    modifier = Modifier.testTag("subscription_buy"),
                ) { Text(stringResource(R.string.subscription_buy)) }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onConfirm,
                modifier = Modifier.testTag("subscription_close"),
            ) { Text(stringResource(R.string.subscription_close)) }
        },
    )
}
