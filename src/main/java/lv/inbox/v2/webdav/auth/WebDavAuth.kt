/*
 * Adds a bearer Authorization header to each request passed to applyAuth. The active account and
 * its token are looked up again on every call, so switching accounts needs no reset here.
 */
package lv.inbox.v2.webdav.auth

import android.util.Log
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import lv.inbox.v2.login.AccountManagerSingleton

/**
 * Signs WebDAV requests with the access token of the signed-in account; the user's files live
 * under "/<account name>/" on [server].
 */
class WebDavAuth(val server: String = SERVER) {
    val username: String?
        get() = AccountManagerSingleton.getActiveAccountOrNull()?.name

    fun applyAuth(request: HttpRequestBuilder) {
        // With no active account the request is left unchanged, without a header.
        val account = AccountManagerSingleton.getActiveAccountOrNull() ?: return
        val token = AccountManagerSingleton.getAuthTokenForAccount(account)
        // A null or empty token also leaves the header off.
        if (!token.isNullOrEmpty()) request.header(HttpHeaders.Authorization, "Bearer $token")
    }

    /** The server refused the token: the next request asks the account for its token again. */
    fun logout(reason: String) {
        // Only logs; "?" stands for no active account.
        Log.w("WebDavAuth", "WebDAV sign-in of ${username ?: "?"} rejected: $reason")
    }

    companion object {
        const val SERVER = "webdav.provider.example"
    }
}
