/*
 * Shared account handler that accepts any account and does nothing with it.
 */
package lv.inbox.v2.account

import android.accounts.Account

internal object AccountSheetIgnoreAccount : (Account) -> Unit {
    override fun invoke(account: Account) {}
}
