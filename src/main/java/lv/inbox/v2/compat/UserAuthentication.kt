/*
 * Pairs an account with its cached access token. The blocking helper only peeks at the account
 * manager's cache, so it never prompts the user or fetches a new token, and it returns null when
 * nothing is cached.
 */
package lv.inbox.v2.compat

import android.accounts.Account
import android.accounts.AccountManager

/** An account with the access token that authorises its calls. */
data class UserAuthentication(val account: Account, val token: String)

/**
 * The stored access token of [account] (auth token type [accountType]), read synchronously: call
 * it off the main thread. Null when the account holds no token.
 */
fun userAuthenticationBlocking(accountManager: AccountManager, account: Account, accountType: String): UserAuthentication? {
    val token = accountManager.peekAuthToken(account, accountType) ?: return null
    return UserAuthentication(account, token)
}
