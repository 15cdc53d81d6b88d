/*
 * Fetches an account's auth token for a proxy screen and publishes it: getTokenForCookies runs a
 * blocking authentication call on the IO dispatcher and emits any token it gets into accessToken.
 */
package lv.inbox.v2.proxy

import android.accounts.Account
import android.accounts.AccountManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import lv.inbox.mailapp.util.AppConf
import lv.inbox.v2.compat.userAuthenticationBlocking

class ProxySpamViewModel(
    val accountManager: AccountManager, val account: Account,
    val base64Url: String,
    val url: String
) : ViewModel() {

    /**
     * Starts empty; a null result or a missing token leaves the last value in place.
     */
    private val _accessToken = MutableStateFlow("")
    val accessToken: StateFlow<String> get() = _accessToken

    suspend fun getTokenForCookies() {
        // The authentication call blocks, so it runs on IO rather than the caller's thread.
        withContext(viewModelScope.coroutineContext + Dispatchers.IO) {
            userAuthenticationBlocking(accountManager, account, AppConf.ACCOUNT_TYPE)?.token?.let {
                _accessToken.emit(it)
            }
        }
    }

    /**
     * Takes url before base64Url, unlike the constructor, so create swaps them back when passing
     * by position.
     */
    class Factory(val accountManager: AccountManager, val account: Account, val url: String, val base64Url: String) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ProxySpamViewModel(accountManager, account, base64Url, url) as T
    }
}
