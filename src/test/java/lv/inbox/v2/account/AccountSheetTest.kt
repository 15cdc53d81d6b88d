/*
 * Drives the account sheet end to end through MailAppRule, with the seed account signed in.
 * openSheet opens the sheet from the search bar. nextStarted reads the activities the app asks to
 * start, so tests can check outgoing intents or feed results back. avatarMiddle and differs
 * compare drawn pixels to follow which account's avatar is shown. Server effects are checked
 * through accountState.
 */
package lv.inbox.v2.account

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import lv.inbox.mailapp.testing.MailAppRule
import lv.inbox.mailapp.testing.signInThroughLoginScreen
import lv.inbox.mailapp.testing.waitForTag
import lv.inbox.mailapp.testing.waitUntilDone
import lv.inbox.stub.accountState
import lv.inbox.v2.folderlist.data.FolderViewModel
import lv.inbox.v2.login.AccountManagerSingleton
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The account sheet from the start: accounts, quota, upgrade, add, switch, sign out and the avatar. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class AccountSheetTest {
    @get:Rule
    val app = MailAppRule(signInAs = "anna@mail.example")

    private val compose get() = app.compose

    private fun openSheet() {
        // Waiting for home first makes sure the search bar exists before it is clicked.
        waitForTag(compose, "home_screen")
        compose.onNodeWithTag("search_bar_account").performClick()
        waitForTag(compose, "account_sheet")
    }

    /** The next activity the app starts that [match]es; others started before it are passed over. */
    private fun nextStarted(match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        compose.waitUntil(10_000) {
            while (found == null) {
                val next = shadowOf(compose.activity).nextStartedActivity ?: break
                if (match(next)) found = next
            }
            found != null
        }
        return found!!
    }

    private fun waitGone(tag: String) = compose.waitUntilDoesNotExist(hasTestTag(tag), 10_000)

    /** The middle of the search bar's avatar as drawn in the window (its letter and colour). */
    private fun avatarMiddle(): IntArray {
        val b = compose.onNodeWithTag("search_bar_account").fetchSemanticsNode().boundsInWindow
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { root.draw(Canvas(bitmap)) }
        val w = (b.width / 2).toInt()
        val h = (b.height / 2).toInt()
        return IntArray(w * h).also { bitmap.getPixels(it, 0, w, (b.left + b.width / 4).toInt(), (b.top + b.height / 4).toInt(), w, h) }
    }

    /** More than a twentieth of the pixels differ clearly in some channel. */
    private fun differs(a: IntArray, b: IntArray) = a.indices.count { i ->
        (0..16 step 8).any { shift -> kotlin.math.abs((a[i] shr shift and 255) - (b[i] shr shift and 255)) > 60 }
    } > a.size / 20

    @Test
    fun sheetShowsTheAccountWithItsNameQuotaAndUpgrade() {
        openSheet()
        compose.onNodeWithText("Anna Berzina").assertExists()
        compose.onNodeWithText("anna@mail.example").assertExists()
        // The upgrade button sits in the quota part, which appears only after the quota has
        // loaded.
        waitForTag(compose, "account_sheet_quota")
        // No Mail Plus on the server: the upgrade button is offered; without Play services it opens the store page.
        compose.onNodeWithTag("account_sheet_quota_upgrade").performClick()
        waitGone("account_sheet")
        // The predicate skips any other starts queued before the view intent.
        val started = nextStarted { it.action == Intent.ACTION_VIEW }
        assertEquals("https://store.example/premium", started.dataString)
    }

    @Test
    fun overQuotaDialogShowsOnHomeOnceTheQuotaIsLoaded() {
        // The seed mailbox is small; a limit of 100 bytes puts any non-empty mailbox far above 95 %.
        app.server.accountState.quotaLimits["anna@mail.example"] = 100
        openSheet()
        waitForTag(compose, "over_quota_dialog")
        compose.onNodeWithTag("over_quota_dismiss").performClick()
        // Dismissing must remove the dialog within 10 s.
        waitGone("over_quota_dialog")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun addAnAccountThenSwitchBackAndSignOut() {
        waitForTag(compose, "home_screen")
        // Anna's letter tile, once drawn (more than the bar's one colour).
        var annasAvatar = IntArray(0)
        // The last crop taken is kept as the reference for the first account's tile.
        compose.waitUntil(10_000) { avatarMiddle().also { annasAvatar = it }.toSet().size > 1 }
        openSheet()
        compose.onNodeWithTag("account_sheet_add_account").performClick()
        // Adding an account leads to the login screen, and the sign-in there makes the new account
        // the active one.
        signInThroughLoginScreen(compose, "janis@mail.example", "password2")
        assertEquals("janis@mail.example", AccountManagerSingleton.getActiveAccountOrNull()?.name)
        // Neither account has an avatar: the search bar shows janis's letter tile, then anna's again.
        waitForTag(compose, "home_screen")
        compose.waitUntil(10_000) { differs(avatarMiddle(), annasAvatar) }
        // The drawer's folders are the added account's (anna's INBOX/Travel is gone).
        val folders = ViewModelProvider(compose.activity)[FolderViewModel::class.java]
        waitUntilDone(compose, "janis's folders") {
            folders.folderListState.value.folderList.map { it.fullname }.let { "INBOX" in it && "INBOX/Travel" !in it }
        }

        openSheet()
        compose.onNodeWithText("Janis Ozols").assertExists()
        compose.onNodeWithTag("account_sheet_account_anna_mail_example").performClick()
        waitGone("account_sheet")
        compose.waitUntil(10_000) { AccountManagerSingleton.getActiveAccountOrNull()?.name == "anna@mail.example" }
        // Switching back must bring the drawn tile back to within the differs threshold of the
        // reference.
        compose.waitUntil(10_000) { !differs(avatarMiddle(), annasAvatar) }

        openSheet()
        compose.onNodeWithTag("account_sheet_sign_out").performClick()
        waitForTag(compose, "logout_dialog_confirm")
        compose.onNodeWithTag("logout_dialog_confirm").assertIsEnabled().performClick()
        compose.waitUntil(10_000) { AccountManagerSingleton.getAccounts().none { it.name == "anna@mail.example" } }
        // Signing out removes only the active account and leaves the other one.
        assertEquals(listOf("janis@mail.example"), AccountManagerSingleton.getAccounts().map { it.name })
    }

    @Test
    fun avatarFromTheGalleryIsUploaded() {
        openSheet()
        compose.onNodeWithTag("account_sheet_active_account_avatar").performClick()
        waitForTag(compose, "avatar_source_chooser")
        compose.onNodeWithTag("avatar_source_gallery").performClick()
        // Either picker action is accepted.
        val picker = nextStarted { it.action?.endsWith("PICK_IMAGES") == true || it.action == Intent.ACTION_OPEN_DOCUMENT }
        val picked = File(compose.activity.cacheDir, "gallery.jpg").apply { writeBytes(byteArrayOf(7, 7, 7)) }
        // Feeds the picked file back as the picker's result, as if the user had chosen it.
        shadowOf(compose.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The server must receive exactly the three picked bytes, so the gallery file is uploaded
        // unchanged.
        waitUntilDone(compose, "the avatar upload", 20_000) { app.server.accountState.avatars["anna@mail.example"]?.contentEquals(byteArrayOf(7, 7, 7)) == true }
    }

    @Test
    fun avatarFromTheCameraIsUploaded() {
        openSheet()
        compose.onNodeWithTag("account_sheet_active_account_avatar").performClick()
        waitForTag(compose, "avatar_source_camera")
        compose.onNodeWithTag("avatar_source_camera").performClick()
        val camera = nextStarted { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
        val photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // The photo comes back as a bitmap in the "data" extra, and the test checks only that some
        // avatar reached the server, not its bytes.
        shadowOf(compose.activity).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", photo))
        waitUntilDone(compose, "the avatar upload", 20_000) { app.server.accountState.avatars["anna@mail.example"] != null }
    }
}
