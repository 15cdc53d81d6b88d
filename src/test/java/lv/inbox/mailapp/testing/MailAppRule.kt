/*
 * Provides the JUnit rules and helpers that start each test from a running StubServer, with an
 * optional account already signed in and MainActivity launched under compose. StubServerRule owns
 * the server and the two system properties that point the app at it. MailAppRule chains that rule,
 * a sign-in step and the compose rule in a fixed order. The free functions then drive or wait on
 * the UI through the same compose rule. The wait helpers either let compose wait for a node or
 * poll while pumping the main looper, because server answers come back from other threads.
 */
package lv.inbox.mailapp.testing

/*
 * Test helpers for "from the start" tests: the stand-in server, the app's MainActivity, sign-in.
 *
 *   @RunWith(AndroidJUnit4::class)
 *   class MyTest {
 *       @get:Rule val app = MailAppRule(signInAs = "anna@mail.example") // null: start signed out
 *
 *       @Test fun something() {
 *           app.compose.onNodeWithTag("home_screen").assertExists()   // compose test rule on MainActivity
 *           app.server                                                 // the running StubServer
 *       }
 *   }
 *
 * - MailAppRule starts a fresh StubServer().installAll() per test, points the app at it (system
 *   property "mailapp.server") and the Remote Config stand-in at its values ("mailapp.remoteconfig"),
 *   optionally signs a seed user in (fast: the login screen's own AuthenticationViewModel.signIn,
 *   before the activity starts, so the app opens on the mail list), then launches MainActivity under
 *   compose's createAndroidComposeRule.
 * - signInThroughLoginScreen(compose, user, password) types into the login screen and waits for home.
 * - signIn(user, password) is the fast sign-in alone (for tests that build view models themselves).
 * - waitForTag(compose, tag) waits (up to 10 s) for a node with that test tag.
 * - waitUntilDone(compose, what) { check } waits in real time (up to 10 s) until check holds, running
 *   the main looper and the UI meanwhile (the app's server calls run on other threads).
 * Seed users: stubs/data/users.txt (anna@mail.example / password1, janis@mail.example / password2).
 * Useful tags: login_screen, login_user_name, login_password, login_button, login_error, home_screen,
 * news_screen, folder_drawer, logout_dialog_confirm, logout_dialog_cancel.
 */

import android.accounts.Account
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.io.File
import kotlinx.coroutines.runBlocking
import lv.inbox.mailapp.MainActivity
import lv.inbox.mailapp.di.AppModule
import lv.inbox.stub.StubServer
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.login.AuthenticationViewModel
import lv.inbox.v2.network.AuthBus
import lv.inbox.v2.network.ServerRedirectInterceptor
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * This is the exact type that createAndroidComposeRule<MainActivity>() returns, so every helper
 * below can take the rule that MailAppRule exposes.
 */
typealias MainActivityRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** A fresh stand-in server per test, with the app pointed at it and at the config server's values. */
class StubServerRule : ExternalResource() {
    // Assigned only in before(); reading it earlier throws UninitializedPropertyAccessException,
    // so callers must wait until the rule has run.
    lateinit var server: StubServer
        private set

    override fun before() {
        // Handlers are installed before start(), so the first request already finds them; url is
        // read after start().
        server = StubServer().installAll().start()
        // System properties are global to the JVM, so after() must clear both, or a later test
        // would still be sent to a stopped server.
        System.setProperty(ServerRedirectInterceptor.PROPERTY, server.url)
        System.setProperty(FirebaseRemoteConfig.SERVER_VALUES_PROPERTY, File(server.dataDir, "remote-config.properties").path)
    }

    override fun after() {
        System.clearProperty(ServerRedirectInterceptor.PROPERTY)
        System.clearProperty(FirebaseRemoteConfig.SERVER_VALUES_PROPERTY)
        // The properties are cleared before the server stops, so nothing is pointed at a dead
        // address.
        server.stop()
    }
}

/** Server, optional sign-in of [signInAs], then MainActivity. */
class MailAppRule(private val signInAs: String? = null) : TestRule {
    private val serverRule = StubServerRule()
    val compose: MainActivityRule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a copy, because serverRule.server does not exist until the chain has
     * run serverRule.before().
     */
    val server: StubServer get() = serverRule.server

    private val signInRule = object : ExternalResource() {
        override fun before() {
            // getValue throws NoSuchElementException when signInAs is not one of the server's
            // users, which fails the test before the activity starts.
            if (signInAs != null) signIn(signInAs, server.users.getValue(signInAs).password)
        }
    }

    /**
     * The order is the server, then sign-in, then compose, so sign-in can reach the server and the
     * activity sees the signed-in account; teardown runs in reverse, closing the activity before
     * the server stops.
     */
    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(serverRule).around(signInRule).around(compose).apply(base, description)
}

/** Signs [user] in the way the login screen does (the sign-in call, then the account with its tokens). */
fun signIn(user: String, password: String): Account {
    val app = ApplicationProvider.getApplicationContext<Application>()
    // The singleton is initialised with the application before the view model uses it as its
    // account store.
    AccountManagerSingleton.init(app)
    val viewModel = AuthenticationViewModel(AppModule.provideHttpClient(AuthBus()), AccountManagerSingleton)
    // signIn returns null on failure; error() then throws IllegalStateException that carries the
    // view model's error state.
    return runBlocking { viewModel.signIn(user, password) }
        ?: error("sign-in of $user failed: ${viewModel.state.value.error}")
}

/** Types [user] and [password] into the login screen, taps Sign in and waits for the mail list. */
fun signInThroughLoginScreen(compose: MainActivityRule, user: String, password: String) {
    // Waiting first covers an activity that is still composing; each wait fails the test after 10
    // s.
    waitForTag(compose, "login_screen")
    compose.onNodeWithTag("login_user_name").performTextInput(user)
    compose.onNodeWithTag("login_password").performTextInput(password)
    compose.onNodeWithTag("login_button").performClick()
    waitForTag(compose, "home_screen")
}

/**
 * waitUntilAtLeastOneExists is experimental compose test API, hence the opt-in.
 */
@OptIn(ExperimentalTestApi::class)
fun waitForTag(compose: MainActivityRule, tag: String, timeoutMillis: Long = 10_000) {
    compose.waitUntilAtLeastOneExists(hasTestTag(tag), timeoutMillis)
}

/** Waits in real time until [done] holds, running the main looper and the UI meanwhile. */
fun waitUntilDone(compose: MainActivityRule, what: String, timeoutMillis: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    // done() is checked before any idling, so a condition that already holds returns at once.
    while (!done()) {
        // The paused main looper runs its queued tasks only when idled, so results posted from
        // other threads reach the UI here.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
        // The deadline is checked after idling, so a timed-out call throws without checking done()
        // again.
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        // The short sleep gives the server and worker threads time to make progress between
        // passes.
        Thread.sleep(20)
    }
}
