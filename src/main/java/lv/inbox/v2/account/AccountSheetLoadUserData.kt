/*
 * Requests user data for the active account first, then for each other account, one call after
 * another.
 */
package lv.inbox.v2.account

import android.accounts.Account
import android.content.Context
import lv.inbox.v2.userdata.data.UserDataViewModel

internal suspend fun loadUserData(
    activeAccount: Account?,
    otherAccounts: List<Account>,
    model: UserDataViewModel,
    context: Context
) {
    // With no active account nothing is loaded, even when other accounts exist.
    activeAccount ?: return
    val accounts = listOf(activeAccount) + otherAccounts
    for (account in accounts) {
        model.getUserDataForAccount(context, account)
    }
}
