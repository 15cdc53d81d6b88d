/*
 * Runs sign-in and sign-out for the login screen. It publishes the active account as Compose state
 * and the form's progress as a StateFlow. A sign-in posts the form, checks the JSON reply, stores
 * the account through AccountManagerSingleton and then sets loggedIn, which the screen consumes by
 * calling onLoggedInHandled. Because init collects the changes counter, account also follows
 * switches and removals made elsewhere.
 */
package lv.inbox.v2.login

import android.accounts.Account
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.parameters
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The login screen's state. */
data class AuthenticationState(
    val isLoading: Boolean = false,
    /** The server's refusal or the transport's failure, shown under the form. */
    val error: String? = null,
    /** Set when a sign-in has just succeeded; the screen leaves for the home route. */
    val loggedIn: Boolean = false,
)

/**
 * Signs accounts in (user name and password -> the sign-in endpoint -> an account with its tokens
 * in AccountManager) and out, and tells the screens which account is active.
 */
@HiltViewModel
class AuthenticationViewModel @Inject constructor(
    private val httpClient: HttpClient,
    private val accountManagerSingleton: AccountManagerSingleton,
) : ViewModel() {

    /** The active account; screens recompose when it changes. */
    var account: Account? by mutableStateOf(accountManagerSingleton.getActiveAccountOrNull())
        /**
         * Only this class writes account.
         */
        private set

    /** Set when the login screen is opened to add another account rather than the first one. */
    val addNewAccount: MutableState<Boolean> = mutableStateOf(false)

    private val _state = MutableStateFlow(AuthenticationState())
    val state: StateFlow<AuthenticationState> = _state.asStateFlow()

    init {
        // Follows account changes made anywhere (sign-in, switch, sign-out).
        viewModelScope.launch {
            // Collecting a StateFlow delivers its current value first, so account is also re-read
            // right after creation.
            accountManagerSingleton.changes.collect { refreshAccount() }
        }
    }

    /**
     * Log-in is launched in viewModelScope and reports through state. Log-out runs at once on the
     * caller's thread.
     */
    fun onAuthenticationEvents(password: String, event: AuthenticationEvents, partialAsJwt: String) {
        when (event) {
            is AuthenticationEvents.OnLogIn -> viewModelScope.launch { signIn(event.userName, password) }
            AuthenticationEvents.OnLogOut -> logOut()
        }
    }

    /** Re-reads the active account (after a switch elsewhere). */
    fun refreshAccount() {
        account = accountManagerSingleton.getActiveAccountOrNull()
    }

    fun onLoggedInHandled() {
        // Clearing the flag keeps the screen's effect from navigating again. addNewAccount is
        // reset as well.
        _state.value = _state.value.copy(loggedIn = false)
        addNewAccount.value = false
    }

    /** Signs in and stores the account; returns it, or null with the reason in [state]. */
    suspend fun signIn(userName: String, password: String): Account? {
        // Replacing the whole state drops any earlier error and loggedIn flag.
        _state.value = AuthenticationState(isLoading = true)
        val result = runCatching {
            // submitForm sends the user name and password as a URL-encoded POST body.
            val response = httpClient.submitForm(
                url = LOGIN_URL,
                formParameters = parameters {
                    append("username", userName)
                    append("password", password)
                }
            )
            val body = response.bodyAsText()
            // A body that isn't JSON gives null instead of throwing, so it reaches the refusal
            // check below.
            val json = runCatching { JSONObject(body) }.getOrNull()
            if (response.status.value != 200 || json == null || !json.has("access_token")) {
                // The message is the JSON error field when it is non-empty, else the raw body,
                // else the status text. For example, a reply {"error":"invalid_grant"} shows
                // invalid_grant, and an empty 500 shows "500 Internal Server Error".
                throw SignInRefused(json?.optString("error")?.ifEmpty { null } ?: body.ifEmpty { response.status.toString() })
            }
            // AccountManager writes and the synchronous commit block, so they run on the IO
            // dispatcher.
            withContext(Dispatchers.IO) {
                accountManagerSingleton.addAccount(
                    name = userName,
                    authToken = json.getString("access_token"),
                    refreshToken = json.optString("refresh_token").ifEmpty { null },
                    language = json.optString("language").ifEmpty { null },
                )
            }
        }
        result.onSuccess {
            // Set directly, without waiting for the changes collector.
            account = it
            _state.value = AuthenticationState(loggedIn = true)
        }.onFailure {
            // Falls back to toString for exceptions that have no message.
            _state.value = AuthenticationState(error = it.message ?: it.toString())
        }
        return result.getOrNull()
    }

    private fun logOut() {
        // With no active account, nothing happens.
        val current = accountManagerSingleton.getActiveAccountOrNull() ?: return
        accountManagerSingleton.removeAccount(current)
        account = accountManagerSingleton.getActiveAccountOrNull()
    }

    /**
     * Carries the server's reason as its message, which is what reaches the error text.
     */
    private class SignInRefused(message: String) : Exception(message)

    companion object {
        const val LOGIN_URL = "https://login.postbox.example/auth/login"
    }
}
