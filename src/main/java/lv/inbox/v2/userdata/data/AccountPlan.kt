package lv.inbox.v2.userdata.data

import android.accounts.Account
import android.accounts.AccountManager
import lv.inbox.v2.rest.UserDataApiService.Companion.UserData

/** An account on an .eu mail domain (the EU service), whose offers differ. */
fun isEuDomain(account: Account?): Boolean =
    account?.name?.substringAfterLast('@', "")?.endsWith(".eu") == true

/** Mail Plus as the account's last loaded user data holds it. */
fun isMailPlusAccount(accountManager: AccountManager, account: Account?): Boolean =
    account != null && UserData.isMailPlusActive(UserDataViewModel.storedTransaction(accountManager, account))

/** A running Mail Plus trial, as the account's last loaded user data holds it. */
fun isTrialAccount(accountManager: AccountManager, account: Account?): Boolean =
    account != null && UserData.isTrial(UserDataViewModel.storedTransaction(accountManager, account))
