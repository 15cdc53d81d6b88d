/*
 * Drives the signed-in app's home screen through Compose UI tests and checks both what is shown
 * and what the server's mail store holds afterwards. Each test starts from the seeded mailbox that
 * MailAppRule provides and finds rows by tags such as "envelope_<uid>", whose uid uidOf reads
 * straight from the server's store. The helpers poll semantics nodes instead of asserting once,
 * because list loads, sheet animations and server calls finish asynchronously; the label handed to
 * waitUntilDone names what timed out. select must run before any options-bar action, since the
 * option tags only appear after a long press.
 */
package lv.inbox.v2.messagelist

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import lv.inbox.mailapp.testing.MailAppRule
import lv.inbox.mailapp.testing.waitForTag
import lv.inbox.mailapp.testing.waitUntilDone
import lv.inbox.stub.NewMessage
import lv.inbox.stub.StoredAddress
import lv.inbox.stub.mailStore
import lv.inbox.v2.messagelist.model.Envelope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The home screen's mail list from the start, signed in as the seed user anna. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class HomeListStartTest {
    @get:Rule val app = MailAppRule(signInAs = "anna@mail.example")

    private val compose get() = app.compose
    private val user = "anna@mail.example"


    /**
     * Returns the server-side uid of the first message in that folder with exactly this subject;
     * the !! and first throw if the folder or subject is missing, so the test fails at once
     * instead of waiting out a timeout.
     */
    private fun uidOf(subject: String, folder: String = "INBOX") =
        app.server.mailStore.folder(user, folder)!!.messages.values.first { it.subject == subject }.uid

    /**
     * Counting fetched nodes gives a plain true or false, where onNodeWithText would throw on zero
     * or several matches.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun hasTag(tag: String) = compose.onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    private fun waitForText(text: String) = waitUntilDone(compose, text) { shows(text) }

    /**
     * A long press puts the list into selection mode; waiting for the delete option proves the
     * options bar is up before callers tap any of its items.
     */
    private fun select(subject: String) {
        waitForText(subject)
        compose.onNodeWithTag("envelope_${uidOf(subject)}").performTouchInput { longClick() }
        waitForTag(compose, "message_options_delete")
    }

    @Test
    fun homeShowsTheSeedMailbox() {
        waitForTag(compose, "envelope_list")
        listOf("Welcome to your mailbox", "Project plan for June", "Dinner on Saturday?", "Your invoice 2025-06").forEach { waitForText(it) }
    }

    @Test
    fun choosingAFolderInTheDrawerShowsItsMail() {
        waitForTag(compose, "envelope_list")
        compose.onNodeWithTag("search_bar_menu").performClick()
        // The drawer opens with an animation, so the folder row is awaited before it is clicked.
        waitForTag(compose, "drawer_folder_INBOX/Travel")
        compose.onNodeWithTag("drawer_folder_INBOX/Travel").performClick()
        waitForText("Booking confirmation")
    }

    @Test
    fun searchBarFindsMail() {
        waitForTag(compose, "envelope_list")
        compose.onNodeWithTag("search_bar_input").performTextInput("invoice")
        // Moves the Compose test clock on by 700 ms so the debounced query is sent; the test then
        // waits for a non-matching subject to vanish, because the matching one was already on
        // screen before the search.
        compose.mainClock.advanceTimeBy(700) // the search bar's debounce
        waitUntilDone(compose, "search") { !shows("Project plan for June") }
        compose.onNodeWithText("Your invoice 2025-06").assertExists()
    }

    @Test
    fun deleteFromTheOptionsBarCanBeUndone() {
        select("Dinner on Saturday?")
        compose.onNodeWithTag("message_options_delete").performClick()
        waitForText("Undo")
        // The deleted row is hidden as soon as the Undo snackbar appears, before any undo.
        assertFalse(shows("Dinner on Saturday?"))
        compose.onNodeWithText("Undo").performClick()
        waitForText("Dinner on Saturday?")
        // Idling the main looper for 6 seconds lets any undo window run out; had Undo not
        // cancelled the delete, the message would then be gone from the server and uidOf below
        // would throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        compose.waitForIdle()
        assertTrue(app.server.mailStore.message(user, "INBOX", uidOf("Dinner on Saturday?")) != null)
    }

    @Test
    fun moveToSheetMovesTheSelection() {
        val uid = uidOf("Project plan for June")
        select("Project plan for June")
        compose.onNodeWithTag("message_options_moveto").performClick()
        waitForTag(compose, "move_to_INBOX/Travel")
        // Letting the sheet settle first makes the click land on the folder row rather than a
        // moving target.
        compose.waitForIdle()
        compose.onNodeWithTag("move_to_INBOX/Travel").performClick()
        // The move is confirmed by the old uid leaving INBOX, then by the subject turning up in
        // INBOX/Travel, where the message may carry a different uid.
        waitUntilDone(compose, "move") { app.server.mailStore.message(user, "INBOX", uid) == null }
        assertTrue(app.server.mailStore.folder(user, "INBOX/Travel")!!.messages.values.any { it.subject == "Project plan for June" })
        waitUntilDone(compose, "sheet closed") { !hasTag("move_to_sheet") }
    }

    @Test
    fun markAsSheetMarksTheSelectionImportant() {
        val uid = uidOf("Dinner on Saturday?")
        select("Dinner on Saturday?")
        compose.onNodeWithTag("message_options_markas").performClick()
        waitForTag(compose, "mark_as_important")
        compose.waitForIdle()
        compose.onNodeWithTag("mark_as_important").performClick()
        // Envelope.isImportant is applied to the flag set the server stores for the message, so
        // this waits for the server write, not the screen.
        waitUntilDone(compose, "flag") { Envelope.isImportant(app.server.mailStore.message(user, "INBOX", uid)!!.flags) }
        waitUntilDone(compose, "sheet closed") { !hasTag("mark_as_sheet") }
    }

    @Test
    fun bottomBarReachesNews() {
        waitForTag(compose, "bottom_nav_news")
        compose.onNodeWithTag("bottom_nav_news").performClick()
        // Opening news removes the envelope list from the tree; going back must rebuild it exactly
        // once, which the count of 1 checks.
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasTestTag("envelope_list")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTag("bottom_nav_mail").performClick()
        waitForTag(compose, "envelope_list")
        assertEquals(1, compose.onAllNodes(androidx.compose.ui.test.hasTestTag("envelope_list")).fetchSemanticsNodes().size)
    }

    @Test
    fun pullToRefreshBringsNewMailAndAFailureShowsInTheSnackbar() {
        waitForText("Dinner on Saturday?")
        // Delivered straight into the server's store, so only a refresh can bring it onto the
        // screen.
        app.server.mailStore.deliver(user, "INBOX", NewMessage("Late news", StoredAddress("", "news@paper.example"), emptyList(), "", date = "Fri, 06 Jun 2025 08:00:00 +0300"))
        // A one-second drag from just below the list's top edge to its bottom is what triggers
        // pull-to-refresh.
        compose.onNodeWithTag("envelope_list").performTouchInput { swipeDown(startY = top + 10f, endY = bottom, durationMillis = 1000) }
        waitForText("Late news")

        // Removing INBOX under the store's own lock makes the next refresh fail; the snackbar is
        // matched on the substring "HTTP 404" since the full message text may vary.
        synchronized(app.server.mailStore) { app.server.mailStore.mailbox(user).folders.remove("INBOX") }
        compose.onNodeWithTag("envelope_list").performTouchInput { swipeDown(startY = top + 10f, endY = bottom, durationMillis = 1000) }
        waitUntilDone(compose, "error snackbar") { compose.onAllNodes(hasText("HTTP 404", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // A failed refresh keeps the rows already loaded.
        assertTrue(shows("Late news"))
    }
}
