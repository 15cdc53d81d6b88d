/*
 * Wraps two callbacks in one handler that runs the purchase action and then the back action.
 */
package lv.inbox.v2.account

internal class AccountSheetPurchaseAndBack(
    private val onPurchaseClick: () -> Unit,
    private val onBackClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onPurchaseClick()
        onBackClick()
    }
}
