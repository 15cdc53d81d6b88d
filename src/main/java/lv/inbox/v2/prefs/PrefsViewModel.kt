/*
 * Loads the active account's quota on demand and publishes it through quotaState. Both public
 * methods start fetch in viewModelScope after cancelling any earlier fetch, so only the latest
 * request writes. fetch gets a token by a blocking call on the IO dispatcher and then asks the
 * API.
 */
package lv.inbox.v2.prefs

import android.accounts.AccountManager
import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lv.inbox.mailapp.util.AppConf
import lv.inbox.v2.compat.userAuthenticationBlocking
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.rest.UserDataApiService

/**
 * The active account's mailbox quota (percent used and total bytes) as the server reports it.
 * Null until the first answer arrives.
 */
@HiltViewModel
class PrefsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val userDataApiService: UserDataApiService,
    private val appConf: AppConf,
    private val accountManagerSingleton: AccountManagerSingleton,
) : ViewModel() {

    private val _quotaState = MutableStateFlow<UserDataApiService.QuotaResponse?>(null)
    val quotaState: StateFlow<UserDataApiService.QuotaResponse?> = _quotaState.asStateFlow()

    /**
     * Holds the last fetch, so a newer call can cancel it.
     */
    private var job: Job? = null

    /** Refreshes the quota of the active account; the last value stays shown meanwhile. */
    fun getUserQuota() {
        job?.cancel()
        // Example: two quick calls leave only the second fetch running; the cancelled first one
        // writes nothing afterwards.
        job = viewModelScope.launch { fetch() }
    }

    /** Loads the quota after an account switch: the previous account's value is dropped first. */
    fun loadQuota() {
        // Clearing first means a slow or failed load shows nothing, rather than the previous
        // account's figures.
        _quotaState.value = null
        getUserQuota()
    }

    private suspend fun fetch() {
        // With no active account nothing runs, and the current value stays.
        val account = accountManagerSingleton.getActiveAccountOrNull() ?: return
        try {
            _quotaState.value = withContext(Dispatchers.IO) {
                val token = userAuthenticationBlocking(AccountManager.get(context), account, appConf.getAccountType())?.token
                    ?: return@withContext _quotaState.value
                userDataApiService.getQuota(token, account.name)
            }
        } catch (e: Exception) {
            // A failed request is only logged, and quotaState keeps what it had.
            Log.e("PrefsViewModel", "Quota load failed for ${account.name}", e)
        }
    }
}
