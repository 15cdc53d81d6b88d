/*
 * Re-selects the active account through the account manager singleton and reports whether that
 * account can authenticate. Either a stored access token or a stored refresh token counts as
 * logged in.
 */
package lv.inbox.v2.auth

import lv.inbox.v2.login.AccountManagerSingleton

/**
 * Makes sure an account is active when any exists (the active one may have been removed). Returns
 * whether the active account holds a token. Reads AccountManager: call it off the main thread.
 */
fun tryEnsureLoggedIn(): Boolean {
    val account = AccountManagerSingleton.getActiveAccountOrNull() ?: return false
    AccountManagerSingleton.setActiveAccount(account)
    return AccountManagerSingleton.getAuthTokenForAccount(account) != null ||
        AccountManagerSingleton.getRefreshTokenForAccount(account) != null
}
