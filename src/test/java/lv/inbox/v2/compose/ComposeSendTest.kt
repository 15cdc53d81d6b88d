/*
 * Follows a composed message from the view model into the Room outbox and through the queued send
 * worker to the server's mailboxes. The cases are a plain send, a forward whose attachment the
 * server copies from the original, a double tap on the bottom bar's send action, and a message
 * with no recipients that becomes a draft. createSend stores an outbox row whose uid is the
 * compose action code. runQueuedSendWork then meets the work's constraints and waits for it to
 * finish, after which the outbox is empty.
 */
package lv.inbox.v2.compose

import androidx.compose.runtime.mutableStateOf
import androidx.work.WorkInfo
import androidx.lifecycle.ViewModelStore
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import lv.inbox.mailapp.rest.model.Contact
import lv.inbox.stub.NewMessage
import lv.inbox.stub.StoredAddress
import lv.inbox.stub.StoredAttachment
import lv.inbox.stub.mailStore
import lv.inbox.v2.compose.data.ComposeAction
import lv.inbox.v2.compose.data.ContactChipData
import lv.inbox.v2.compose.data.EmailContactEvents
import lv.inbox.v2.compose.data.EmailType
import lv.inbox.v2.compose.ui.BottomBarSendAction
import lv.inbox.v2.message.model.Attachment
import lv.inbox.v2.message.model.Message
import lv.inbox.v2.messagelist.model.EmailAddress
import lv.inbox.v2.navigation.graph.setMessageOnce
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComposeSendTest {
    private lateinit var env: ComposeTestEnv

    @Before
    fun setUp() {
        env = ComposeTestEnv()
    }

    @After
    fun tearDown() = env.close()

    /**
     * Returns the messages of one user's folder, or an empty list when the folder does not exist.
     */
    private fun inbox(user: String, folder: String) =
        env.server.mailStore.folder(user, folder)?.messages?.values?.toList() ?: emptyList()

    private fun chip(address: String) = ContactChipData(contact = Contact(null, null, address, address))

    /** A view model holding a message to janis with [subject] and [html]. */
    private suspend fun messageToJanis(subject: String, html: String) = env.viewModel().apply {
        onTriggerEvents(EmailContactEvents.addEmailChip(chip("janis@mail.example"), EmailType.TO))
        _subjectText.value = subject
        sendMessageText(html)
    }

    @Test
    fun sentMessageGoesThroughTheOutboxToTheRecipientAndSent() = runBlocking {
        val vm = messageToJanis("Hello", "<p>Hi Janis</p><!-- SIGNATURE_START --><p>sig</p><!-- SIGNATURE_END -->")
        vm.createSend(env.app)

        // Before the work runs there is exactly one outbox row, and its uid holds the NEW_MESSAGE
        // action code.
        val queued = env.db.outboxDao().getAllOutboxModels().single()
        assertEquals(ComposeAction.NEW_MESSAGE.action, queued.uid)
        assertEquals(WorkInfo.State.SUCCEEDED, env.runQueuedSendWork().state)

        assertTrue(env.db.outboxDao().getAllOutboxModels().isEmpty())
        val received = inbox("janis@mail.example", "INBOX").single { it.subject == "Hello" }
        // The signature markers are stripped while the signature HTML stays in place.
        assertEquals("<p>Hi Janis</p><p>sig</p>", received.body)
        // The sender is the environment's default signed-in user.
        assertEquals("anna@mail.example", received.from.address)
        // The newest Sent entry is this message.
        assertEquals("Hello", inbox("anna@mail.example", "INBOX/Sent").last().subject)
    }

    @Test
    fun forwardedMessageReachesTheRecipientWithTheOriginalsAttachment() = runBlocking {
        val receipt = "Order 5521: 3 packets of seeds".toByteArray()
        // The original is delivered into the user's INBOX on the server, so the forward can refer
        // to a real uid and attachment id.
        val original = env.server.mailStore.deliver(
            "anna@mail.example", "INBOX",
            NewMessage(
                "Receipt", StoredAddress("Seed Shop", "orders@seeds.example"), listOf(StoredAddress("", "anna@mail.example")), "<p>Thanks</p>",
                attachments = listOf(StoredAttachment("1", "receipt-5521.txt", "text/plain", receipt)),
            ),
        )
        val vm = env.viewModel()
        // Only the fields the forward uses are set: server uid, folder, subject, sender, and the
        // attachment's id, name, mime type and size.
        val message = Message(
            msguid = original.uid.toInt(), folder = "INBOX", subject = "Receipt", from = listOf(EmailAddress("Seed Shop", "orders@seeds.example")),
            attachments = listOf(Attachment(id = "1", name = "receipt-5521.txt", mime = "text/plain", size = receipt.size.toLong())),
        )
        // Called directly in the runBlocking coroutine. awaitCondition polls with delay, so that
        // coroutine's launched work can proceed between checks.
        setMessageOnce(message, "2025-06-05T10:00:00", vm, env.app, ComposeAction.FORWARD.action, mutableStateOf(false))
        env.awaitCondition("forward") { vm.subjectText.value == "FWD: Receipt" && vm.attachmentState.composeAttachment.isNotEmpty() }
        vm.onTriggerEvents(EmailContactEvents.addEmailChip(chip("janis@mail.example"), EmailType.TO))
        vm.sendMessageText("<p>See below</p>")
        vm.createSend(env.app)
        assertEquals(WorkInfo.State.SUCCEEDED, env.runQueuedSendWork().state)

        // The server attached the original's part, named by the outbox message, from anna's mailbox.
        val received = inbox("janis@mail.example", "INBOX").single { it.subject == "FWD: Receipt" }
        assertEquals(listOf("receipt-5521.txt"), received.attachments.map { it.name })
        // The attachment must be byte-for-byte equal to the original's.
        assertEquals(receipt.toList(), received.attachments.single().bytes.toList())
    }

    @Test
    fun aSecondTapOnSendWhileTheFirstRunsSendsNothing() = runBlocking {
        val vm = messageToJanis("Once", "<p>Hi</p>")
        // A NavHostController with a two-route graph, already on compose, so that the send action
        // has a home route to return to.
        val nav = NavHostController(env.app).apply {
            setViewModelStore(ViewModelStore())
            navigatorProvider.addNavigator(ComposeNavigator())
            graph = createGraph(startDestination = "home") {
                composable("home") {}
                composable("compose") {}
            }
            navigate("compose")
        }
        // The bottom bar's send, tapped twice: both taps run while the first is saving.
        val send = BottomBarSendAction(Mutex(), env.app, vm, {}, {}, nav, mutableStateOf(false))
        // Both launches run on the runBlocking thread and interleave at suspension points.
        listOf(launch { send() }, launch { send() }).joinAll()

        // Only one outbox row exists, and navigation ends on home.
        assertEquals(1, env.db.outboxDao().getAllOutboxModels().size)
        assertEquals("home", nav.currentDestination?.route)
    }

    @Test
    fun messageWithoutRecipientsIsSavedAsDraft() = runBlocking {
        val vm = env.viewModel()
        vm._subjectText.value = "Later"
        vm.createSend(env.app)

        // With no recipients the row is stored under the DRAFT action code. The worker puts it in
        // the draft folder and nothing reaches Sent.
        assertEquals(ComposeAction.DRAFT.action, env.db.outboxDao().getAllOutboxModels().single().uid)
        assertEquals(WorkInfo.State.SUCCEEDED, env.runQueuedSendWork().state)
        assertEquals("Later", inbox("anna@mail.example", "INBOX/draft").last().subject)
        assertTrue(inbox("anna@mail.example", "INBOX/Sent").none { it.subject == "Later" })
    }
}
