/*
 * Drives the signed-in app through MailAppRule to check what the home screen does when it is first
 * reached. The first test follows the changelog dialog, then the beta feedback dialog, then the
 * timed language snackbar, and finally checks the screen view in both analytics logs. The second
 * test removes a folder on the server after the drawer has listed it, and checks that the listing
 * error shows in a dialog once per day and without its internal type name.
 */
package lv.inbox.v2.ui.components

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gemius.sdk.audience.BaseEvent
import com.google.firebase.analytics.FirebaseAnalytics
import lv.inbox.mailapp.testing.MailAppRule
import lv.inbox.mailapp.testing.waitForTag
import lv.inbox.mailapp.testing.waitUntilDone
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.lifecycle.ViewModelProvider
import lv.inbox.stub.mailStore
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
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
        // The waits follow the order in which the dialogs appear, and each waitForTag fails if its
        // node never shows up.
        waitForTag(compose, "home_screen")
        waitForTag(compose, "changelog_dialog")
        compose.onNodeWithTag("changelog_ok").performClick()
        waitForTag(compose, "beta_feedback_dialog")
        compose.onNodeWithTag("beta_feedback_ok").performClick()

        // The language offer stays for four seconds once it shows.
        waitForTag(compose, "home_language_snackbar_ok")
        // With autoAdvance off, the clock moves only through advanceTimeBy. The snackbar must
        // still exist at 3.5 s and be gone at 4.5 s, which brackets its four-second life.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(3_500)
        compose.onNodeWithTag("home_language_snackbar_ok").assertExists()
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithTag("home_language_snackbar_ok").assertDoesNotExist()

        // Firebase must hold a screen_view event whose screen_class is HomeListScreen, and
        // Gemius's BaseEvent log must hold an event whose screen parameter is Main.
        val views = FirebaseAnalytics.getInstance(compose.activity).loggedEvents.filter { it.first == "screen_view" }
        assertTrue(views.any { it.second?.getString("screen_class") == "HomeListScreen" })
        assertTrue(BaseEvent.sentEvents.any { it.extraParameters["screen"] == "Main" })
    }

    @Test
    fun aFolderListingTheServerCantGiveShowsTheErrorDialogOncePerDay() {
        // This view model comes from the activity's ViewModelProvider, so any other lookup of it
        // within this activity gets the same instance, and its errorState can be watched.
        val envelopes = ViewModelProvider(compose.activity)[EnvelopeListViewModel::class.java]
        fun openTravel() {
            compose.onNodeWithTag("search_bar_menu").performClick()
            waitForTag(compose, "drawer_folder_INBOX/Travel")
            compose.onNodeWithTag("drawer_folder_INBOX/Travel").performClick()
            // The wait ends once errorState names MsgUIDSetApiModel, which is the failure to read
            // the folder's UID listing.
            waitUntilDone(compose, "the UID-set error") { envelopes.errorState.value.contains("MsgUIDSetApiModel") }
        }
        waitForTag(compose, "home_screen")
        // Another client deletes the folder: the server's UID listing of it is an error page.
        synchronized(app.server.mailStore) { app.server.mailStore.mailbox("anna@mail.example").folders.remove("INBOX/Travel") }
        openTravel()
        waitForTag(compose, "error_dialog")
        // The dialog must not show the raw type name that errorState holds.
        assertTrue(compose.onAllNodes(hasText("MsgUIDSetApiModel", substring = true)).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithTag("error_dialog_ok").performClick()
        compose.waitUntil(10_000) { envelopes.errorState.value.isEmpty() }

        // The same error again on the same day: no second dialog.
        compose.onNodeWithTag("search_bar_menu").performClick()
        // Opening INBOX first makes the later Travel tap a real folder change, so the same error
        // is raised again.
        compose.onNodeWithTag("drawer_folder_INBOX").performClick()
        openTravel()
        compose.waitForIdle()
        // openTravel has already waited for the second error, so an empty match here means the
        // dialog was held back for the rest of the day.
        assertTrue(compose.onAllNodes(hasTestTag("error_dialog")).fetchSemanticsNodes().isEmpty())
    }
}
