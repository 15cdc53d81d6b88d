/*
 * Tests how cloud-file links enter the compose body. SharedLinkAttacher builds the initial body
 * from a route, and the message is then sent through the queued work to check what the recipient
 * gets. insertSharedLink pushes HTML to the open editor through the insertBodyHtml flow.
 */
package lv.inbox.v2.compose

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import lv.inbox.mailapp.R
import lv.inbox.mailapp.rest.model.Contact
import lv.inbox.stub.mailStore
import lv.inbox.v2.compose.data.ContactChipData
import lv.inbox.v2.compose.data.EmailContactEvents
import lv.inbox.v2.compose.data.EmailType
import lv.inbox.v2.navigation.graph.SharedLinkAttacher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A link to a cloud file in the body: from the files screen's route and from the cloud picker. */
@RunWith(RobolectricTestRunner::class)
class ComposeCloudLinkTest {
    private lateinit var env: ComposeTestEnv

    @Before
    fun setUp() {
        env = ComposeTestEnv()
    }

    @After
    fun tearDown() = env.close()

    @Test
    fun bodyLinkRouteStartsTheBodyWithTheLinkAndSendsItWithoutEditorControls() = runBlocking {
        val vm = env.viewModel()
        // The attacher is built, then invoked at once.
        SharedLinkAttacher("https://files.example/s/abc", vm, "Report \"Q1\".pdf", { null }, true, env.app)()
        val body = vm._initialBodyText.value
        assertTrue(body, body.contains("<a href=\"https://files.example/s/abc\""))
        // Quotes in the file name are escaped as HTML entities in the body.
        assertTrue(body, body.contains("Report &quot;Q1&quot;.pdf"))
        // With these arguments, the first snackbar message is the webdav_email_link_size_exceeded
        // text.
        assertEquals(env.app.getString(R.string.webdav_email_link_size_exceeded), vm.snackbarMessages.first())

        vm.onTriggerEvents(EmailContactEvents.addEmailChip(ContactChipData(contact = Contact(null, null, "janis@mail.example", null)), EmailType.TO))
        vm._subjectText.value = "Link"
        // The body is set explicitly before sending, because the initial text alone is not what
        // gets sent.
        vm.sendMessageText(body)
        vm.createSend(env.app)
        env.runQueuedSendWork()
        val sent = env.server.mailStore.folder("janis@mail.example", "INBOX")!!.messages.values.single { it.subject == "Link" }.body
        assertTrue(sent, sent.contains("https://files.example/s/abc"))
        // The sent mail keeps the link but not the editor's button or data-inbox-files markup.
        assertFalse(sent, sent.contains("<button"))
        assertFalse(sent, sent.contains("data-inbox-files"))
    }

    @Test
    fun pickedCloudFileIsInsertedIntoTheEditor() = runBlocking {
        val vm = env.viewModel()
        // Undispatched collection starts before insertSharedLink runs, so an emission that is not
        // replayed is still caught.
        val inserted = async(start = CoroutineStart.UNDISPATCHED) { vm.insertBodyHtml.first() }
        vm.insertSharedLink("https://files.example/s/xyz", "photo.jpg", "data:image/svg+xml;base64,AA==")
        val html = inserted.await()
        // The thumbnail URI becomes the image source, and the file name becomes the link text.
        assertTrue(html, html.contains("<img src=\"data:image/svg+xml;base64,AA==\""))
        assertTrue(html, html.contains(">photo.jpg</a>"))
    }
}
