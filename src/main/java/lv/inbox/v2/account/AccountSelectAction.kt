/*
 * Binds one fixed Account to an (Account) -> Unit callback, producing a no-argument function.
 */
package lv.inbox.v2.account

import android.accounts.Account

@Suppress("FunctionName")
internal class AccountSelectAction(
    private val onAccountSelectClick: (Account) -> Unit,
    private val account: Account
) : () -> Unit {
    override fun invoke() {
        onAccountSelectClick(account)
    }
}
