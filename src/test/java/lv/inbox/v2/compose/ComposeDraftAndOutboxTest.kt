/*
 * Tests leaving with a draft, discarding, and re-sending from the outbox. Each test gets a fresh
 * ComposeTestEnv, whose database holds the outbox rows and whose server receives what the send
 * worker delivers. The folder helper reads a server mailbox as a list. The retry test swaps the
 * account's token between worker runs to force a failure and then a success.
 */
package lv.inbox.v2.compose

import androidx.work.ListenableWorker
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import lv.inbox.mailapp.rest.model.Contact
import lv.inbox.stub.mailStore
import lv.inbox.v2.compose.data.ComposeAction
import lv.inbox.v2.compose.data.ComposeViewModel
import lv.inbox.v2.compose.data.ContactChipData
import lv.inbox.v2.compose.data.EmailContactEvents
import lv.inbox.v2.compose.data.EmailType
import lv.inbox.v2.login.AccountManagerSingleton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Save draft on back, discard, and the outbox's re-send of queued mail. */
@RunWith(RobolectricTestRunner::class)
class ComposeDraftAndOutboxTest {
    private lateinit var env: ComposeTestEnv

    @Before
    fun setUp() {
        env = ComposeTestEnv()
    }

    @After
    fun tearDown() = env.close()

    /**
     * A folder that does not exist reads as an empty list.
     */
    private fun folder(user: String, name: String) = env.server.mailStore.folder(user, name)?.messages?.values?.toList() ?: emptyList()

    @Test
    fun saveDraftOnBackQueuesADraftAndLeaves() = runBlocking {
        val vm = env.viewModel()
        vm.onTriggerEvents(EmailContactEvents.addEmailChip(ContactChipData(contact = Contact(null, null, "janis@mail.example", null)), EmailType.TO))
        vm._subjectText.value = "Unfinished"
        // Collection starts before onSaveDraftAndExit, so the Back event is not missed.
        val back = async(start = CoroutineStart.UNDISPATCHED) { vm.getNavEvents().first() }
        vm.onSaveDraftAndExit(env.app)
        env.awaitCondition("back") { back.isCompleted }
        assertEquals(ComposeViewModel.NavEvent.Back, back.await())

        // Leaving queues exactly one outbox row, marked as a draft through its uid.
        assertEquals(ComposeAction.DRAFT.action, env.db.outboxDao().getAllOutboxModels().single().uid)
        env.runQueuedSendWork()
        // Once the queue runs, the draft lands in the sender's INBOX/draft folder and is never
        // delivered to the recipient.
        assertEquals("Unfinished", folder("anna@mail.example", "INBOX/draft").last().subject)
        assertTrue(folder("janis@mail.example", "INBOX").none { it.subject == "Unfinished" })
    }

    @Test
    fun discardDropsTheAttachmentsAndText() {
        val vm = env.viewModel()
        vm._subjectText.value = "Never mind"
        vm.attachSharedLink("https://files.example/a", "a.txt")
        // Discarding resets the subject to empty and clears attachments, including a shared-link
        // attachment.
        vm.discardDraft()
        assertEquals("", vm.subjectText.value)
        assertTrue(vm.attachmentState.composeAttachment.isEmpty())
    }

    @Test
    fun failedSendStaysQueuedAndTheOutboxButtonSendsItAgain() = runBlocking {
        // The env must have an active account; its tokens are replaced below.
        val account = AccountManagerSingleton.getActiveAccountOrNull()!!
        val vm = env.viewModel()
        vm.onTriggerEvents(EmailContactEvents.addEmailChip(ContactChipData(contact = Contact(null, null, "janis@mail.example", null)), EmailType.TO))
        vm._subjectText.value = "Retry me"
        vm.createSend(env.app)

        AccountManagerSingleton.setTokens(account, "expired-token", null)
        // The server rejects the expired token with a 401, so the worker fails. The row stays
        // queued, with the try counted and the error message kept.
        assertEquals(ListenableWorker.Result.failure(), env.runSendWorker())
        val failed = env.db.outboxDao().getQueuedOutboxModels().single()
        assertEquals(1, failed.trys)
        assertTrue(failed.errorMessage!!.contains("401"))

        // A token freshly issued by the server makes the next run succeed and empties the outbox.
        AccountManagerSingleton.setTokens(account, env.server.issueToken(account.name), null)
        assertEquals(ListenableWorker.Result.success(), env.runSendWorker())
        assertTrue(env.db.outboxDao().getAllOutboxModels().isEmpty())
        // Exactly one copy arrives, so the failed attempt delivered nothing.
        assertEquals(1, folder("janis@mail.example", "INBOX").count { it.subject == "Retry me" })
    }
}
