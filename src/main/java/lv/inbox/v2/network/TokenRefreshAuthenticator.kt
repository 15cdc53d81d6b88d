/*
 * Refreshes expired access tokens from inside OkHttp. authenticate maps the refused request back
 * to its account by its bearer token and calls refresh on a private client. It then stores the new
 * tokens and returns the request again with the new header.
 */
package lv.inbox.v2.network

import okhttp3.Authenticator
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import org.json.JSONObject
import lv.inbox.v2.login.AccountManagerSingleton

/**
 * On a 401 answer to a call made with an account's access token, gets a new token with the
 * account's refresh token and repeats the call once. When that fails the [AuthBus] gets
 * [AuthEvent.TokenRefreshFailed].
 */
class TokenRefreshAuthenticator(
    private val accounts: AccountManagerSingleton,
    private val authBus: AuthBus,
) : Authenticator {
    /**
     * This client has no authenticator, so a 401 from the refresh endpoint cannot re-enter
     * authenticate; it keeps the redirect, so refreshes follow the same server property.
     */
    private val client = OkHttpClient.Builder().addInterceptor(ServerRedirectInterceptor()).build()

    override fun authenticate(route: Route?, response: Response): Request? {
        // Returning null tells OkHttp to give up and pass the 401 to the caller; requests without
        // an Authorization header stop here without an event.
        val token = response.request.header("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        // The account is found by comparing stored access tokens, so a token already replaced in
        // the store matches nobody and posts no event.
        val account = accounts.getAccounts().firstOrNull { accounts.getAuthTokenForAccount(it) == token } ?: return null
        val refreshToken = accounts.getRefreshTokenForAccount(account)
        // A non-null priorResponse means the retried request was refused again, so a second 401
        // posts TokenRefreshFailed instead of looping; an account without a refresh token fails
        // the same way.
        val refreshed = if (response.priorResponse == null && refreshToken != null) refresh(refreshToken) else null
        if (refreshed == null) {
            authBus.post(AuthEvent.TokenRefreshFailed(account.name))
            return null
        }
        accounts.setTokens(account, refreshed.first, refreshed.second)
        return response.request.newBuilder().header("Authorization", "Bearer ${refreshed.first}").build()
    }

    /** New (access token, refresh token), or null when the server refuses. */
    private fun refresh(refreshToken: String): Pair<String, String?>? = runCatching {
        val request = Request.Builder()
            .url(REFRESH_URL)
            .post(FormBody.Builder().add("refresh_token", refreshToken).build())
            .build()
        // execute blocks the calling OkHttp thread; a body without access_token throws
        // JSONException, which runCatching turns into null just like a refused answer.
        client.newCall(request).execute().use { answer ->
            if (!answer.isSuccessful) return null
            val json = JSONObject(answer.body?.string() ?: return null)
            json.getString("access_token") to json.optString("refresh_token").ifEmpty { null }
        }
    }.getOrNull()

    companion object {
        const val REFRESH_URL = "https://login.postbox.example/auth/refresh"
    }
}
