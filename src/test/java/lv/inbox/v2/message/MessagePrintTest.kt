/*
 * Runs the print action through the whole app UI under Robolectric: MailAppRule signs in, the test
 * opens a seeded message from the list and picks print from the more menu. Two shadows make the
 * result observable: LoadingWebView reports every loadDataWithBaseURL as a finished page, and
 * RecordingPrintManager records job names instead of printing.
 */
package lv.inbox.v2.message

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import lv.inbox.mailapp.testing.MailAppRule
import lv.inbox.mailapp.testing.waitForTag
import lv.inbox.mailapp.testing.waitUntilDone
import lv.inbox.stub.mailStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Print from the message view's more menu, from the start (a class of its own: the app pools its WebViews). */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [LoadingWebView::class, RecordingPrintManager::class])
class MessagePrintTest {
    @get:Rule val app = MailAppRule(signInAs = "anna@mail.example")

    private fun click(tag: String) {
        waitForTag(app.compose, tag)
        app.compose.onNodeWithTag(tag).performClick()
        app.compose.waitForIdle()
    }

    @Test
    fun printHandsTheMessageToThePrintManager() {
        // Looks up the seeded message's uid in the server's store, because the list tags each
        // envelope with that uid.
        val uid = app.server.mailStore.folder("anna@mail.example", "INBOX")!!.messages.values.first { it.subject == "Project plan for June" }.uid
        click("envelope_$uid")
        waitForTag(app.compose, "message_body")
        click("message_more")
        click("message_more_print")
        // jobs lives in a companion object and so belongs to the whole process; the equality check
        // below expects this test's job to be its only entry.
        waitUntilDone(app.compose, "the print job") { RecordingPrintManager.jobs.isNotEmpty() }
        // The job name is expected to be the message subject.
        assertEquals(listOf("Project plan for June"), RecordingPrintManager.jobs)
    }
}

/** A WebView whose pages finish loading (Robolectric's never do by default). */
@Implements(WebView::class)
class LoadingWebView : ShadowWebView() {
    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        // Fires the page-load client callbacks before the shadow records the load, so the app's
        // page-finished handling runs for every body it loads.
        performSuccessfulPageLoadClientCallbacks()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }
}

/** The system's print service as far as the app sees it: the jobs handed to it. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        jobs += printJobName
        // No PrintJob is built; the caller gets null back.
        return null
    }

    companion object {
        /**
         * Shadow instances are created per object, so jobs is kept in the companion to collect
         * every print call in one list.
         */
        val jobs = mutableListOf<String>()
    }
}
