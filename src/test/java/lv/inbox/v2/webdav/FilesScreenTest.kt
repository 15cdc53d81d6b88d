package lv.inbox.v2.webdav

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import lv.inbox.mailapp.testing.MailAppRule
import lv.inbox.mailapp.testing.waitForTag
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Files tab from the start: signed in, opened from the bottom bar. */
@RunWith(RobolectricTestRunner::class)
class FilesScreenTest {
    init {
        // The tab shows when remote config says so.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("showWebDavFiles" to true))
    }

    @get:Rule
    val app = MailAppRule(signInAs = "anna@mail.example")

    private fun openFiles() {
        waitForTag(app.compose, "bottom_nav_files")
        app.compose.onNodeWithTag("bottom_nav_files").performClick()
        waitForTag(app.compose, "webdav_item_notes.txt")
    }

    @Test
    fun filesTabListsHomeOpensSubfolderAndGoesBack() {
        openFiles()
        app.compose.onNodeWithTag("webdav_item_Documents").performClick()
        waitForTag(app.compose, "webdav_item_report.txt")
        app.compose.onNodeWithContentDescription("Back").performClick()
        waitForTag(app.compose, "webdav_item_notes.txt")
    }
}
