package lv.inbox.v2.ui.components

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gemius.sdk.audience.BaseEvent
import com.google.firebase.analytics.FirebaseAnalytics
import lv.inbox.mailapp.testing.MailAppRule
import lv.inbox.mailapp.testing.waitForTag
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The home screen from the start: its first-run dialogs, the language offer, and its screen view. */
@RunWith(AndroidJUnit4::class)
class HomeStartTest {
    @get:Rule
    val app = MailAppRule(signInAs = "anna@mail.example")

    private val compose get() = app.compose

    @Test
    fun homeShowsItsFirstRunDialogsTheLanguageOfferAndIsRecorded() {
        waitForTag(compose, "home_screen")
        waitForTag(compose, "changelog_dialog")
        compose.onNodeWithTag("changelog_ok").performClick()
        waitForTag(compose, "beta_feedback_dialog")
        compose.onNodeWithTag("beta_feedback_ok").performClick()

        // The language offer stays for four seconds once it shows.
        waitForTag(compose, "home_language_snackbar_ok")
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(3_500)
        compose.onNodeWithTag("home_language_snackbar_ok").assertExists()
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithTag("home_language_snackbar_ok").assertDoesNotExist()

        val views = FirebaseAnalytics.getInstance(compose.activity).loggedEvents.filter { it.first == "screen_view" }
        assertTrue(views.any { it.second?.getString("screen_class") == "HomeListScreen" })
        assertTrue(BaseEvent.sentEvents.any { it.extraParameters["screen"] == "Main" })
    }
}
