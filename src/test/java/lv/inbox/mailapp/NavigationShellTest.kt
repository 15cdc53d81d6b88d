/*
 * Exercises the home shell with a signed-in account. The bottom bar must switch from mail to news
 * and back. The drawer must open from the search bar menu, show the inbox unread count, and make
 * the tapped folder the active one.
 */
package lv.inbox.mailapp

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import lv.inbox.mailapp.testing.MailAppRule
import lv.inbox.mailapp.testing.waitForTag
import lv.inbox.v2.folderlist.data.FolderViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NavigationShellTest {
    @get:Rule val app = MailAppRule(signInAs = "anna@mail.example")

    /**
     * A getter, so each use reads app.compose through the rule instead of capturing it when the
     * test class is built.
     */
    private val compose get() = app.compose

    @Test
    fun bottomBarSwitchesBetweenMailAndNews() {
        waitForTag(compose, "home_screen")
        compose.onNodeWithTag("bottom_nav_news").performClick()
        waitForTag(compose, "news_screen")
        compose.onNodeWithTag("bottom_nav_mail").performClick()
        waitForTag(compose, "home_screen")
    }

    @Test
    fun drawerOpensAFolder() {
        waitForTag(compose, "home_screen")
        compose.onNodeWithTag("search_bar_menu").performClick()
        // Waiting for the nested folder means the drawer's folder list has loaded before the INBOX
        // node is checked.
        waitForTag(compose, "drawer_folder_INBOX/Travel")
        // the seed INBOX holds two unread messages: the drawer shows their count
        compose.onNodeWithTag("drawer_folder_INBOX").assert(hasText("2"))
        compose.onNodeWithTag("drawer_folder_INBOX/Travel").performClick()
        // Lets the click's state changes settle before the view model is read.
        compose.waitForIdle()
        // Looks up the activity's FolderViewModel and checks that the click selected the nested
        // folder.
        val folders = ViewModelProvider(compose.activity)[FolderViewModel::class.java]
        assertEquals("INBOX/Travel", folders.activeFolder.value)
    }
}
