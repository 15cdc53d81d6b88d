/*
 * Drives the app's HttpClient, built by AppModule.provideHttpClient with a fresh AuthBus, against
 * the stub server. First the access token is removed from the server, so the request is refused.
 * The client must renew the token with the refresh token, store the new one and get 200, with no
 * event. Then both tokens are removed, and the request must end with 401 and exactly one
 * TokenRefreshFailed event for the account.
 */
package lv.inbox.mailapp

import androidx.test.ext.junit.runners.AndroidJUnit4
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import lv.inbox.mailapp.di.AppModule
import lv.inbox.mailapp.testing.StubServerRule
import lv.inbox.mailapp.testing.signIn
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.network.AuthBus
import lv.inbox.v2.network.AuthEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The app's HttpClient: a refused access token is renewed once with the refresh token, else the UI is told. */
@RunWith(AndroidJUnit4::class)
class TokenRefreshTest {
    @get:Rule val stub = StubServerRule()

    @Test
    fun refusedTokenIsRenewedOnceElseTokenRefreshFailed() {
        val account = signIn("anna@mail.example", "password1")
        val bus = AuthBus()
        val events = CopyOnWriteArrayList<AuthEvent>()
        // Unconfined starts the collector at once, without a dispatch, so each event is appended
        // as soon as it is emitted. CopyOnWriteArrayList allows appends from another thread.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { bus.events.collect { events += it } }
        val client = AppModule.provideHttpClient(bus)
        val url = "https://api.provider.example/mailbox/anna@mail.example/folders"

        // This is the token that sign-in stored.
        val old = AccountManagerSingleton.getAuthTokenForAccount(account)!!
        stub.server.tokens.remove(old) // the server no longer accepts it
        val renewed = runBlocking { client.get(url) { bearerAuth(old) } }
        assertEquals(200, renewed.status.value)
        val new = AccountManagerSingleton.getAuthTokenForAccount(account)!!
        // The renewed token has replaced the old one in the account manager.
        assertNotEquals(old, new)
        assertEquals("anna@mail.example", stub.server.tokens[new])
        assertTrue(events.isEmpty())

        stub.server.tokens.remove(new)
        stub.server.refreshTokens.clear() // nor the refresh token
        // Now renewal itself must fail.
        val refused = runBlocking { client.get(url) { bearerAuth(new) } }
        assertEquals(401, refused.status.value)
        assertEquals(listOf<AuthEvent>(AuthEvent.TokenRefreshFailed("anna@mail.example")), events.toList())
        // The collector is cancelled so that it does not outlive the test.
        collector.cancel()
    }
}
