/*
 * Signs out through the UI and checks that the account is gone. MailAppRule starts the app signed
 * in. The test opens the account sheet from the search bar, taps sign out and confirms the dialog,
 * then expects the login screen. Each waitForTag waits for the next node to appear before it is
 * clicked.
 */
package lv.inbox.mailapp

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import lv.inbox.mailapp.testing.MailAppRule
import lv.inbox.mailapp.testing.waitForTag
import lv.inbox.v2.login.AccountManagerSingleton
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LogOutTest {
    @get:Rule val app = MailAppRule(signInAs = "anna@mail.example")

    @Test
    fun signOutRemovesTheAccountAndReturnsToLogin() {
        val compose = app.compose
        waitForTag(compose, "home_screen")
        compose.onNodeWithTag("search_bar_account").performClick()
        waitForTag(compose, "account_sheet_sign_out")
        compose.onNodeWithTag("account_sheet_sign_out").performClick()
        waitForTag(compose, "logout_dialog_confirm")
        compose.onNodeWithTag("logout_dialog_confirm").performClick()
        waitForTag(compose, "login_screen")
        // Reaching the login screen is not enough; the account manager must also hold no active
        // account.
        assertNull(AccountManagerSingleton.getActiveAccountOrNull())
    }
}
