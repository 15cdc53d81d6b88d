/*
 * Checks how PushOpenViewModel turns a push notification's fields into a navigation result, with
 * Hilt injecting the app's EnvelopeInteractor and AccountManagerSingleton against a local server.
 * setUp starts the server and sets the redirect property before hilt.inject, so the injected
 * network code sees the server URL; tearDown clears both. The success test decodes the route's
 * message argument back into an EnvelopeModel with Gson, and the fallback test steps through the
 * cases that must each yield OpenHome.
 */
package lv.inbox.v2.push

import android.accounts.Account
import android.net.Uri
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import lv.inbox.stub.NewMessage
import lv.inbox.stub.StoredAddress
import lv.inbox.stub.StubServer
import lv.inbox.stub.mailStore
import lv.inbox.v2.compose.data.ComposeAction
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.messagelist.EnvelopeInteractor
import lv.inbox.v2.messagelist.model.EnvelopeModel
import lv.inbox.v2.network.ServerRedirectInterceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class PushOpenViewModelTest {
    @get:Rule
    val hilt = HiltAndroidRule(this)

    @Inject lateinit var envelopeInteractor: EnvelopeInteractor
    @Inject lateinit var accounts: AccountManagerSingleton

    private lateinit var server: StubServer
    private val anna = "anna@mail.example"

    @Before
    fun setUp() {
        server = StubServer().installAll().start()
        // Must come before hilt.inject so clients built during injection are redirected.
        System.setProperty(ServerRedirectInterceptor.PROPERTY, server.url)
        hilt.inject()
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerRedirectInterceptor.PROPERTY)
        server.stop()
    }

    private fun viewModel() = PushOpenViewModel(envelopeInteractor, accounts)

    @Test
    fun pushOpensItsMessageInTheMessageView() = runBlocking {
        // Both an access and a refresh token are issued, so anna counts as signed in.
        accounts.addAccount(anna, server.issueToken(anna), server.issueRefreshToken(anna))
        // A new message arrives on the server, and its push names it.
        val janis = StoredAddress("Janis Ozols", "janis@mail.example")
        // The delivered message's uid is what the push names, so the resolved envelope can be
        // matched back to it.
        val arrived = server.mailStore.deliver(anna, "INBOX", NewMessage("Tickets", janis, listOf(StoredAddress("Anna Berzina", anna)), "<p>Got them.</p>"))

        val result = viewModel().resolve(PushOpenParams(anna, "INBOX", arrived.uid, "Tickets", janis.address))

        // The cast throws ClassCastException for any other result, serving as the type assertion
        // and smart-casting result for the lines below.
        result as PushOpenResult.OpenMessage
        val route = result.route()
        assertTrue(route, route.startsWith("message_view?message="))
        // Everything after "message=" is URL-encoded JSON; decoding it must give back the
        // delivered uid and subject.
        val envelope = Gson().fromJson(Uri.decode(route.substringAfter("message=")), EnvelopeModel::class.java)
        assertEquals(arrived.uid, envelope.msguid)
        assertEquals("Tickets", envelope.subject)
        // A notification's reply action opens the compose screen on the same message instead.
        val reply = result.copy(action = ComposeAction.REPLY.action).route()
        assertTrue(reply, reply.startsWith("compose_message?message=${result.encodedEnvelope}&action=1&time="))
    }

    @Test
    fun pushFallsBackToHomeWhenItsMessageCantBeOpened() = runBlocking {
        val vm = viewModel()
        // No folder, and an account that isn't on the device.
        assertEquals(PushOpenResult.OpenHome, vm.resolve(PushOpenParams(anna, "", 42, "Hello", "x")))
        assertEquals(PushOpenResult.OpenHome, vm.resolve(PushOpenParams(anna, "INBOX", 42, "Hello", "x")))
        // On the device but signed out: neither token.
        val janis = "janis@mail.example"
        // Registers janis with the platform AccountManager with no password or data, so the
        // account exists on the device but holds no tokens.
        android.accounts.AccountManager.get(org.robolectric.RuntimeEnvironment.getApplication())
            .addAccountExplicitly(Account(janis, "ee.mail.account"), null, null)
        assertEquals(PushOpenResult.OpenHome, vm.resolve(PushOpenParams(janis, "INBOX", 42, "Hello", "x")))
        // Signed in, but the message is nowhere: home, and the failure is reported.
        accounts.addAccount(anna, server.issueToken(anna), null)
        // Uid 0 with an empty subject and sender matches nothing on the server; the folder is
        // still recorded as a Crashlytics custom key.
        assertEquals(PushOpenResult.OpenHome, vm.resolve(PushOpenParams(anna, "INBOX", 0, "", "")))
        assertEquals("INBOX", FirebaseCrashlytics.getInstance().customKeys["push_folder"])
    }
}
