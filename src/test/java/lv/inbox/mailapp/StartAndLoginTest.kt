/*
 * Covers the login screen and the auth event toasts. MailAppRule starts signed out. A correct
 * sign-in must store tokens the server issued and show that account's folders. A wrong password or
 * an empty field must show an error and leave no account. The last test posts to the activity's
 * auth bus and counts Robolectric toasts, aligned to 5-second clock buckets so that the throttling
 * is predictable.
 */
package lv.inbox.mailapp

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import lv.inbox.mailapp.testing.MailAppRule
import lv.inbox.mailapp.testing.signInThroughLoginScreen
import lv.inbox.mailapp.testing.waitForTag
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.network.AuthEvent
import lv.inbox.v2.network.SomeHolderVM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class StartAndLoginTest {
    @get:Rule val app = MailAppRule()

    private val compose get() = app.compose

    @Test
    fun startShowsLoginAndSignInLeadsHomeWithTheAccountsFolders() {
        waitForTag(compose, "login_screen")
        signInThroughLoginScreen(compose, "anna@mail.example", "password1")
        val account = AccountManagerSingleton.getActiveAccountOrNull()
        assertEquals("anna@mail.example", account?.name)
        // The token the app stored is one the server issued.
        assertEquals("anna@mail.example", app.server.tokens[AccountManagerSingleton.getAuthTokenForAccount(account!!)])
        // A refresh token must be stored as well.
        assertNotNull(AccountManagerSingleton.getRefreshTokenForAccount(account))
        // The drawer lists the folders of the account that has just signed in (INBOX/Travel is anna's alone).
        compose.onNodeWithTag("search_bar_menu").performClick()
        // Only this account has the nested travel folder, so seeing it shows the drawer loaded
        // this account.
        waitForTag(compose, "drawer_folder_INBOX/Travel")
    }

    @Test
    fun wrongPasswordShowsTheServersRefusal() {
        waitForTag(compose, "login_screen")
        compose.onNodeWithTag("login_user_name").performTextInput("anna@mail.example")
        compose.onNodeWithTag("login_password").performTextInput("nope")
        compose.onNodeWithTag("login_button").performClick()
        waitForTag(compose, "login_error")
        // Checked against a literal text, unlike the empty-field case, which uses the app's own
        // resource.
        compose.onNodeWithTag("login_error").assertTextEquals("Wrong user name or password")
        assertNull(AccountManagerSingleton.getActiveAccountOrNull())
    }

    @Test
    fun emptyFieldIsRefusedWithAMessage() {
        waitForTag(compose, "login_screen")
        compose.onNodeWithTag("login_user_name").performTextInput("anna@mail.example")
        // The password field is left empty.
        compose.onNodeWithTag("login_button").performClick()
        waitForTag(compose, "login_error")
        compose.onNodeWithTag("login_error")
            .assertTextEquals(compose.activity.getString(R.string.login_empty_field))
        assertNull(AccountManagerSingleton.getActiveAccountOrNull())
    }

    @Test
    fun authBusToastsOncePerFiveSecondBucket() {
        waitForTag(compose, "login_screen")
        // Events go to the authBus of the activity's SomeHolderVM.
        val bus = ViewModelProvider(compose.activity)[SomeHolderVM::class.java].authBus
        // Each post is followed by waitForIdle, so any toast is shown before the count is read.
        fun post(event: AuthEvent) {
            bus.post(event)
            compose.waitForIdle()
        }
        // Starting right at a bucket boundary leaves almost five seconds for the posts, so they
        // don't straddle two buckets.
        waitForNextBucket()
        post(AuthEvent.TokenRefreshFailed("anna@mail.example"))
        post(AuthEvent.TokenRefreshFailed("anna@mail.example"))
        // Two refresh failures in one bucket give a single toast.
        assertEquals(1, ShadowToast.shownToastCount())
        // Network errors keep their own bucket; permission errors are never held back.
        post(AuthEvent.NetworkError)
        post(AuthEvent.NetworkError)
        post(AuthEvent.PermissionDenied)
        post(AuthEvent.PermissionDenied)
        // The count goes 1, then 2 for the first network error, stays 2 for the repeat, then 3 and
        // 4 for the two permission errors.
        assertEquals(4, ShadowToast.shownToastCount())
        waitForNextBucket()
        post(AuthEvent.TokenRefreshFailed("anna@mail.example"))
        // In the new bucket the same refresh failure toasts again, bringing the count to 5.
        assertEquals(5, ShadowToast.shownToastCount())
    }

    /** Waits until the clock has just entered a new 5-second bucket. */
    private fun waitForNextBucket() {
        // For example, at 12,345 ms the bucket is 2, and the loop runs until the clock reaches
        // 15,000.
        val bucket = System.currentTimeMillis() / 5000
        while (System.currentTimeMillis() / 5000 == bucket) {
            // Both the shadow clock and real time move forward 50 ms per step. The loop therefore
            // ends whichever of them System.currentTimeMillis follows.
            ShadowSystemClock.advanceBy(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }
}
