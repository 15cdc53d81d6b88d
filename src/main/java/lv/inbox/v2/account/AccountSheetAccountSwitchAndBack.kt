/*
 * Wraps two callbacks in one account handler that switches to the given account and then runs the
 * back action.
 */
package lv.inbox.v2.account

import android.accounts.Account

internal class AccountSheetAccountSwitchAndBack(
    private val onAccountSwitchClick: (Account) -> Unit,
    private val onBackClick: () -> Unit
) : (Account) -> Unit {
    override fun invoke(account: Account) {
        onAccountSwitchClick(account)
        onBackClick()
    }
}
