// Stand-in for the app store's billing service, which can't be had here. It always answers unpaid:
// no purchase completes. Only a test's own call to setPaidForTest may make it answer paid.
package lv.inbox.v2.subscription

import androidx.annotation.VisibleForTesting
import javax.inject.Inject
import javax.inject.Singleton

/**
 * One shared instance, so a setPaidForTest call reaches every class that has it injected, such as
 * PurchaseViewModel.
 */
@Singleton
class BillingStandIn @Inject constructor() {
    /**
     * Volatile, so a value set on a test thread is seen by purchase calls on other threads.
     */
    @Volatile
    private var paid = false

    /** Asks the store to buy the product; true only when the purchase was paid. */
    fun purchase(productId: String): Boolean = paid

    @VisibleForTesting
    fun setPaidForTest(paid: Boolean) {
        this.paid = paid
    }
}
