/*
 * Exercises the message screen end to end under Robolectric: MailAppRule starts the app signed in,
 * and each test opens a seeded message by tapping its envelope tag, drives Compose nodes by test
 * tag, and reads the result back from the mailbox store, the started-activity queue, toasts, the
 * clipboard or the WebViews. Message bodies and the link proxy render in WebViews that Compose
 * semantics do not expose, so views walks every window's root views by reflection and webViews
 * keeps the attached WebView instances. Links are followed by calling the WebView client's
 * shouldOverrideUrlLoading with a hand-built request. The click helper waits for the tag first and
 * for idle afterwards, so each step starts on a settled screen.
 */
package lv.inbox.v2.message

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import lv.inbox.mailapp.R
import lv.inbox.mailapp.testing.MailAppRule
import lv.inbox.mailapp.testing.waitForTag
import lv.inbox.mailapp.testing.waitUntilDone
import lv.inbox.stub.MailboxStore
import lv.inbox.stub.blockedSenders
import lv.inbox.stub.mailStore
import lv.inbox.v2.folderlist.data.FolderViewModel
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.proxy.proxyBase64Url
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The message view's jobs from the start: MainActivity, signed in, against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class MessageViewUiTest {
    @get:Rule val app = MailAppRule(signInAs = USER)

    private val compose get() = app.compose
    private val store get() = app.server.mailStore

    /**
     * Uses firstOrNull, so a subject that has left the folder gives null; move and spam tests rely
     * on this to see a message arrive in one folder and leave another.
     */
    private fun uid(folder: String, subject: String): Long? =
        store.folder(USER, folder)!!.messages.values.firstOrNull { it.subject == subject }?.uid

    /**
     * Throws if the message is gone, so it is only used on messages expected to stay.
     */
    private fun flags(folder: String, uid: Long) = store.message(USER, folder, uid)!!.flags

    private fun click(tag: String) {
        waitForTag(compose, tag)
        compose.onNodeWithTag(tag).performClick()
        compose.waitForIdle()
    }

    /** Taps the message on the list of [folder] and waits until its body shows. */
    private fun open(folder: String, subject: String): Long {
        // The subject must exist in the folder; the !! fails fast otherwise.
        val uid = uid(folder, subject)!!
        waitForTag(compose, "home_screen")
        // The home screen is expected to list INBOX, so for any other folder the active folder is
        // switched on the activity's FolderViewModel before tapping.
        if (folder != "INBOX") {
            compose.runOnUiThread { ViewModelProvider(compose.activity)[FolderViewModel::class.java].setActiveFolder(folder) }
        }
        click("envelope_$uid")
        waitForTag(compose, "message_body")
        return uid
    }

    /** Every view of every window (sheets are windows of their own). */
    private fun views(): List<View> {
        // Reads WindowManagerGlobal's private mViews, the root view of every window, including
        // those of bottom sheets and dialogs.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val roots = (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
        val out = mutableListOf<View>()
        // Depth-first: each view is added before its children.
        fun walk(v: View) {
            out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        roots.forEach(::walk)
        return out
    }

    /**
     * Drops WebViews that are not attached to a window, so only WebViews on screen are counted.
     */
    private fun webViews() = views().filterIsInstance<WebView>().filter { it.isAttachedToWindow }

    /**
     * A main-frame GET with a gesture, the form a tap on a link takes, so the client treats it as
     * a user navigation.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Each call takes the next started intent off the shadow application's queue, so a second call
     * does not return it again.
     */
    private fun nextStartedActivity(): Intent? = shadowOf(compose.activity.application).nextStartedActivity


    @Test
    fun openingFromTheListShowsTheMessageAndMarksItSeen() {
        val uid = open("INBOX", "Dinner on Saturday?")
        compose.onNodeWithTag("message_subject").assertTextContains("Dinner on Saturday?")
        compose.onNodeWithTag("message_from_0").assertTextContains("Janis Ozols")
        compose.onNodeWithTag("message_to_0").assertTextContains("Anna Berzina")
        compose.onNodeWithTag("message_date").assertTextContains("Wed, 04 Jun 2025 18:40:00 +0300")
        // single requires exactly one attached WebView here, the message body.
        val body = webViews().single()
        // Reads the HTML last handed to loadDataWithBaseURL, since Robolectric does not render it.
        assertTrue(shadowOf(body).lastLoadDataWithBaseURL.data.contains("Shall we meet at seven?"))
        // The open must set the SEEN bit in the server's stored flags; other bits are ignored by
        // the mask.
        waitUntilDone(compose, "seen on the server") { flags("INBOX", uid) and MailboxStore.SEEN != 0 }
    }

    @Test
    fun replyOpensComposeWithTheMessage() {
        open("INBOX", "Project plan for June")
        click("message_reply")
        waitForTag(compose, "message_reply_sheet_reply")
        // One recipient: no reply all.
        compose.onNodeWithTag("message_reply_sheet_reply_all").assertDoesNotExist()
        click("message_reply_sheet_reply")
        waitUntilDone(compose, "reply subject") {
            // The compose screen must show the subject with the RE: prefix; substring matching
            // allows other text in the field.
            compose.onAllNodes(hasTestTag("compose_subject") and hasText("RE: Project plan for June", substring = true))
                .fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun forwardOpensComposeWithTheMessage() {
        open("INBOX", "Project plan for June")
        click("message_forward")
        waitUntilDone(compose, "forward subject") {
            compose.onAllNodes(hasTestTag("compose_subject") and hasText("FWD: Project plan for June", substring = true))
                .fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun deleteTakesTheMessageOffTheServerAndGoesBack() {
        val uid = open("INBOX", "Your invoice 2025-06")
        // Deleting returns to the home screen, and the message must then vanish from the server's
        // INBOX.
        click("message_delete")
        waitForTag(compose, "home_screen")
        waitUntilDone(compose, "deleted") { store.message(USER, "INBOX", uid) == null }
    }

    @Test
    fun moveMovesToTheChosenFolder() {
        open("INBOX", "Your invoice 2025-06")
        click("message_more")
        click("message_more_move")
        // Move targets are tagged with the folder's full name.
        click("move_to_INBOX/Travel")
        waitForTag(compose, "home_screen")
        waitUntilDone(compose, "moved") { uid("INBOX/Travel", "Your invoice 2025-06") != null && uid("INBOX", "Your invoice 2025-06") == null }
    }

    @Test
    fun markAsImportantAndLabel() {
        val uid = open("INBOX", "Your invoice 2025-06")
        click("message_mark_as")
        click("mark_as_important")
        // The important action is expected to set bit 4 of the message's flags; the mask ignores
        // every other bit.
        waitUntilDone(compose, "important") { flags("INBOX", uid) and 4 != 0 }
        click("message_mark_as")
        click("mark_as_label_1")
        // The first label is expected to set bit 32.
        waitUntilDone(compose, "label Work") { flags("INBOX", uid) and 32 != 0 }
    }

    @Test
    fun spamFromOutsideIsReportedAndInternalMailAsksForPlus() {
        open("INBOX", "Your invoice 2025-06")
        click("message_mark_as")
        click("mark_as_spam")
        waitForTag(compose, "home_screen")
        // A report from outside the service moves the message to INBOX/spam.
        waitUntilDone(compose, "in spam") { uid("INBOX/spam", "Your invoice 2025-06") != null }

        // Mail from inside the service: a non-Plus account gets the Plus offer, nothing is reported.
        val internal = open("INBOX", "Dinner on Saturday?")
        click("message_mark_as")
        click("mark_as_spam")
        // The dialog is found by its title string resource, so the check follows the app's own
        // text.
        val title = compose.activity.getString(R.string.internal_email_spam_title)
        compose.waitUntilAtLeastOneExists(hasText(title), 10_000)
        compose.onNodeWithText(compose.activity.getString(R.string.try_plus)).performClick()
        compose.waitForIdle()
        // Tapping the offer must start an activity whose data is the premium store page URI.
        assertEquals(Uri.parse("https://store.example/premium"), nextStartedActivity()?.data)
        // Nothing was reported, so the internal message stays in INBOX.
        assertNotNull(store.message(USER, "INBOX", internal))
    }

    @Test
    fun notSpamMovesBackToInbox() {
        open("INBOX/spam", "You have won a prize")
        click("message_more")
        // The row is found by its string resource rather than a test tag.
        compose.onNodeWithText(compose.activity.getString(R.string.not_spam)).performClick()
        waitUntilDone(compose, "back in INBOX") { uid("INBOX", "You have won a prize") != null }
        waitForTag(compose, "home_screen")
    }

    @Test
    fun blockSenderBlocksItsAddress() {
        open("INBOX/spam", "You have won a prize")
        click("message_more")
        compose.onNodeWithText(compose.activity.getString(R.string.block_sender)).performClick()
        waitUntilDone(compose, "blocked") { "winner@prize.example" in app.server.blockedSenders(USER) }
        waitForTag(compose, "home_screen")
    }

    @Test
    fun viewSourceShowsTheEml() {
        open("INBOX", "Project plan for June")
        click("message_more")
        // Without Play services the translate row is left out.
        compose.onNodeWithTag("message_more_translate").assertDoesNotExist()
        click("message_more_view_source")
        // The raw source appears as text, including its Subject header line.
        compose.waitUntilAtLeastOneExists(hasText("Subject: Project plan for June"), 10_000)
    }

    @Test
    fun showImagesLoadsTheMessageWithRemoteImages() {
        val uid = open("INBOX", "Project plan for June")
        click("message_more")
        click("message_more_show_remote_images")
        // Requesting remote images caches the message under the name with the true flag, and the
        // test waits for that file to appear.
        val cached = File(compose.activity.cacheDir, "messages/${USER}_INBOX_${uid}_true_html")
        waitUntilDone(compose, "message with remote images") { cached.exists() }
        click("message_more")
        // Once remote images are shown, the menu no longer offers them.
        compose.onNodeWithTag("message_more_show_remote_images").assertDoesNotExist()
    }

    @Test
    fun attachmentOpensAndDownloads() {
        open("INBOX", "Project plan for June")
        click("message_attachment_0")
        click("message_attachment_open")
        var opened: Intent? = null
        // Polls until an intent is started and keeps it, since each nextStartedActivity call
        // consumes the entry it returns.
        waitUntilDone(compose, "viewer started") { nextStartedActivity()?.also { opened = it } != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals("text/plain", opened!!.type)
        // The file is shared through a content URI whose authority is the package name plus
        // .fileprovider.
        assertEquals("${compose.activity.packageName}.fileprovider", opened!!.data!!.authority)

        click("message_attachment_0")
        click("message_attachment_download")
        // Downloading is reported by a toast naming the file.
        waitUntilDone(compose, "download toast") { ShadowToast.showedToast("Downloaded: plan.txt") }
    }

    @Test
    fun addressMenuCopiesSearchesAndWrites() {
        val uid = open("INBOX", "Project plan for June")
        click("message_from_0")
        click("message_address_copy")
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy puts the sender's address as the first item of the primary clip.
        assertEquals("peter@company.example", clipboard.primaryClip!!.getItemAt(0).text)

        click("message_from_0")
        click("message_address_search")
        waitForTag(compose, "home_screen")
        // Search returns to the list with the address as the envelope list's query.
        assertEquals("peter@company.example", ViewModelProvider(compose.activity)[EnvelopeListViewModel::class.java].query.value)

        // The search finds the message again; from there, write to its sender.
        click("envelope_$uid")
        click("message_from_0")
        click("message_address_write")
        waitForTag(compose, "compose_message_editor")
        // The recipient field may show either the sender's display name or the address, so either
        // one is accepted.
        compose.waitUntilAtLeastOneExists(hasText("Peter Kalnins", substring = true) or hasText("peter@company.example", substring = true), 10_000)
    }

    /** Taps [link] in the project plan's body and returns the link proxy's WebView that opens for it. */
    private fun openInProxy(link: String): WebView {
        open("INBOX", "Project plan for June")
        val body = webViews().single()
        // Called on the UI thread because WebView clients expect to run there.
        compose.runOnUiThread { shadowOf(body).webViewClient.shouldOverrideUrlLoading(body, request(link)) }
        waitForTag(compose, "proxy_webview")
        // The proxy view is the attached WebView that is not the body; === compares identity,
        // since the two may hold equal content.
        return webViews().single { it !== body }
    }

    @Test
    fun linkOpensThroughTheProxyWithTheAccountsTokenAndCloses() {
        val link = "https://company.example/plan"
        val proxy = openInProxy(link)
        // The account's current auth token is expected to be sent to the link proxy as the at
        // cookie.
        val token = AccountManagerSingleton.getAuthTokenForAccount(AccountManagerSingleton.getActiveAccountOrNull()!!)
        assertTrue(CookieManager.getInstance().getCookie("https://portal.example/link-proxy").contains("at=$token"))
        // The proxy loads the Base64 form of the link, followed by a language parameter.
        assertTrue(shadowOf(proxy).lastLoadedUrl!!.startsWith(proxyBase64Url(link) + "&language="))

        // The page's close-and-redirect marker opens the link in the browser and closes the sheet.
        compose.runOnUiThread { shadowOf(proxy).webViewClient.shouldOverrideUrlLoading(proxy, request("https://portal.example/x#closeandredirect")) }
        compose.waitForIdle()
        // The browser intent carries the original link, not the proxy's URL.
        assertEquals(Uri.parse(link), nextStartedActivity()?.data)
        // The sheet counts as closed once no proxy_webview node is left.
        waitUntilDone(compose, "sheet closed") { compose.onAllNodes(hasTestTag("proxy_webview")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun linkWithNoAppToOpenItStillClosesTheSheet() {
        val proxy = openInProxy("https://company.example/plan")

        // A device with no browser: nothing opens, and the sheet closes as it does after a browser.
        shadowOf(compose.activity.application).checkActivities(true)
        compose.runOnUiThread { shadowOf(proxy).webViewClient.shouldOverrideUrlLoading(proxy, request("https://portal.example/x#closeandredirect")) }
        waitUntilDone(compose, "sheet closed") { compose.onAllNodes(hasTestTag("proxy_webview")).fetchSemanticsNodes().isEmpty() }
        // Nothing was started, yet the sheet still closed.
        assertNull(nextStartedActivity())
    }

    private companion object {
        const val USER = "anna@mail.example"
    }
}
