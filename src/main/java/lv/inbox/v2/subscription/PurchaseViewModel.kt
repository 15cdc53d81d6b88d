/*
 * Asks the billing class for the Mail Plus product and turns its yes or no into PURCHASED or
 * NOT_PAID on a StateFlow. The call is synchronous, so the state is set before purchase returns.
 */
package lv.inbox.v2.subscription

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import lv.inbox.v2.rest.UserDataApiService.Companion.UserData

/** Buys the Mail Plus subscription through the store's billing service. */
@HiltViewModel
class PurchaseViewModel @Inject constructor(
    private val billing: BillingStandIn,
) : ViewModel() {

    /**
     * IDLE is only the starting value; once purchase runs, the state never goes back to it.
     */
    enum class PurchaseState { IDLE, PURCHASED, NOT_PAID }

    private val _purchaseState = MutableStateFlow(PurchaseState.IDLE)
    val purchaseState: StateFlow<PurchaseState> = _purchaseState.asStateFlow()

    fun purchase() {
        _purchaseState.value =
            if (billing.purchase(UserData.MAIL_PLUS)) PurchaseState.PURCHASED else PurchaseState.NOT_PAID
    }
}
