/*
 * Walks the Files tab of the signed-in app using taps only. It opens a folder and returns, selects
 * an entry by long press and renames it through the selection bar's More menu, switches to the
 * grid view, and creates a folder. Each step that changes the listing ends in waitForItem, which
 * waits for the node tagged webdav_item_ followed by the entry's name.
 */
package lv.inbox.v2.webdav

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import lv.inbox.mailapp.testing.MailAppRule
import lv.inbox.mailapp.testing.waitForTag
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Files tab from the start: signed in, shown by the config server's values, opened from the bottom bar. */
@RunWith(RobolectricTestRunner::class)
class FilesScreenTest {
    @get:Rule
    val app = MailAppRule(signInAs = "anna@mail.example")

    private val compose get() = app.compose

    private fun waitForItem(name: String) = waitForTag(compose, "webdav_item_$name")

    @Test
    fun filesTabBrowsesRenamesThroughTheSelectionBarSwitchesToGridAndCreatesAFolder() {
        waitForTag(compose, "bottom_nav_files")
        compose.onNodeWithTag("bottom_nav_files").performClick()
        waitForItem("notes.txt")
        // Documents holds report.txt, and Back returns to the home listing, where notes.txt is
        // shown again.
        compose.onNodeWithTag("webdav_item_Documents").performClick()
        waitForItem("report.txt")
        compose.onNodeWithContentDescription("Back").performClick()
        waitForItem("notes.txt")

        // The selection bar and the add button sit above the app's bottom bar, where a tap reaches them.
        compose.onNodeWithTag("webdav_item_Documents").performTouchInput { longClick() }
        compose.onNodeWithText("1 selected").assertExists()
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("Rename").performClick()
        compose.onNodeWithText("New name").performTextClearance()
        compose.onNodeWithText("New name").performTextInput("Papers")
        // Once Rename has been chosen, more than one node reads Rename, and onNodeWithText fails
        // on several matches. The last node in the tree is taken as the dialog's confirming
        // button.
        compose.onAllNodesWithText("Rename").onLast().performClick()
        waitForItem("Papers")
        // Cancel leaves selection mode before the view mode menu is opened.
        compose.onNodeWithContentDescription("Cancel").performClick()

        compose.onNodeWithContentDescription("View mode").performClick()
        compose.onNodeWithText("Grid").performClick()
        // The New folder icon opens a menu whose item carries the same words as text, so the first
        // lookup goes by content description and the second by text.
        compose.onNodeWithContentDescription("New folder").performClick()
        compose.onNodeWithText("New folder").performClick()
        compose.onNodeWithText("Folder name").performTextInput("Zed")
        compose.onNodeWithText("Create").performClick()
        waitForItem("Zed")
    }
}
