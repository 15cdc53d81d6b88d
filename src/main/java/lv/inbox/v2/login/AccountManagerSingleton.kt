/*
 * Wraps the platform AccountManager for this app's account type, together with a private
 * SharedPreferences file holding the active account's name. The active account is resolved afresh
 * on every read, so a removed account falls back to the first remaining one. Writes that change
 * the set of accounts or the active choice bump the changes counter, which AuthenticationViewModel
 * collects. init must run first, because appContext is lateinit and every getter reads it.
 */
package lv.inbox.v2.login

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import lv.inbox.mailapp.util.AppConf

/**
 * The app's accounts in android.accounts.AccountManager (type [AppConf.ACCOUNT_TYPE]): each holds
 * its access token (auth token type = the account type) and its refresh token (user data), and
 * one of them is the active account. App.onCreate calls [init]; Hilt hands out this same object.
 */
object AccountManagerSingleton {
    const val KEY_REFRESH_TOKEN = "refresh_token"
    /** User data: the account's language as the server gives it (e.g. "lv"). */
    const val KEY_LANGUAGE = "language"
    private const val PREFS = "accounts"
    private const val KEY_ACTIVE = "active_account"

    private lateinit var appContext: Context

    /**
     * StateFlow drops equal values, so incrementing a counter makes every change emit a new value.
     */
    private val _changes = MutableStateFlow(0)

    /** Counts the changes of the accounts and of the active one, for screens that follow them. */
    val changes: StateFlow<Int> = _changes.asStateFlow()

    fun init(context: Context) {
        // Keeping the application context rather than the one passed in avoids holding on to an
        // activity.
        appContext = context.applicationContext
    }

    /**
     * Looked up on each access rather than cached.
     */
    private val accountManager: AccountManager get() = AccountManager.get(appContext)

    private val prefs get() = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getAccounts(): List<Account> = accountManager.getAccountsByType(AppConf.ACCOUNT_TYPE).toList()

    /** The account last made active, or the first one when that is gone; null with no account. */
    fun getActiveAccountOrNull(): Account? {
        val accounts = getAccounts()
        val name = prefs.getString(KEY_ACTIVE, null)
        // With accounts a and b: a stored "b" gives b, a stored name that no longer exists gives
        // a, and no accounts gives null.
        return accounts.firstOrNull { it.name == name } ?: accounts.firstOrNull()
    }

    fun setActiveAccount(account: Account) {
        // commit writes synchronously, so the next read already sees the new name when observers
        // react to the counter.
        prefs.edit().putString(KEY_ACTIVE, account.name).commit()
        _changes.value++
    }

    /**
     * peekAuthToken returns the stored token without asking an authenticator, or null when none is
     * stored.
     */
    fun getAuthTokenForAccount(account: Account): String? =
        accountManager.peekAuthToken(account, AppConf.ACCOUNT_TYPE)

    fun getRefreshTokenForAccount(account: Account): String? =
        accountManager.getUserData(account, KEY_REFRESH_TOKEN)

    /** The active account's access token. */
    val authToken: String?
        get() = getActiveAccountOrNull()?.let { getAuthTokenForAccount(it) }

    /** Adds the account (or updates its tokens) and makes it the active one. */
    fun addAccount(name: String, authToken: String, refreshToken: String?, language: String? = null): Account {
        val account = Account(name, AppConf.ACCOUNT_TYPE)
        // The account is added only for a new name. An existing name keeps its account and just
        // gets the new tokens.
        if (getAccounts().none { it.name == name }) {
            accountManager.addAccountExplicitly(account, null, null)
        }
        setTokens(account, authToken, refreshToken)
        // A null language leaves any stored language unchanged.
        if (language != null) accountManager.setUserData(account, KEY_LANGUAGE, language)
        setActiveAccount(account)
        return account
    }

    /**
     * Does not bump changes, so a token refresh alone does not notify observers.
     */
    fun setTokens(account: Account, authToken: String, refreshToken: String?) {
        accountManager.setAuthToken(account, AppConf.ACCOUNT_TYPE, authToken)
        // A null refresh token keeps the one already stored.
        if (refreshToken != null) accountManager.setUserData(account, KEY_REFRESH_TOKEN, refreshToken)
    }

    /** Removes the account; another one, if any, becomes active. */
    fun removeAccount(account: Account) {
        accountManager.removeAccountExplicitly(account)
        // The stored name is cleared only when it pointed at the removed account, so the fallback
        // to the first remaining account takes over.
        if (prefs.getString(KEY_ACTIVE, null) == account.name) {
            prefs.edit().remove(KEY_ACTIVE).commit()
        }
        _changes.value++
    }
}
