package lv.inbox.v2.compose

import androidx.work.WorkInfo
import kotlinx.coroutines.runBlocking
import lv.inbox.mailapp.rest.model.Contact
import lv.inbox.stub.mailStore
import lv.inbox.v2.compose.data.ComposeAction
import lv.inbox.v2.compose.data.ContactChipData
import lv.inbox.v2.compose.data.EmailContactEvents
import lv.inbox.v2.compose.data.EmailType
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

    private fun inbox(user: String, folder: String) =
        env.server.mailStore.folder(user, folder)?.messages?.values?.toList() ?: emptyList()

    private fun chip(address: String) = ContactChipData(contact = Contact(null, null, address, address))

    @Test
    fun sentMessageGoesThroughTheOutboxToTheRecipientAndSent() = runBlocking {
        val vm = env.viewModel()
        vm.onTriggerEvents(EmailContactEvents.addEmailChip(chip("janis@mail.example"), EmailType.TO))
        vm._subjectText.value = "Hello"
        vm.sendMessageText("<p>Hi Janis</p><!-- SIGNATURE_START --><p>sig</p><!-- SIGNATURE_END -->")
        vm.createSend(env.app)

        val queued = env.db.outboxDao().getAllOutboxModels().single()
        assertEquals(ComposeAction.NEW_MESSAGE.action, queued.uid)
        assertEquals(WorkInfo.State.SUCCEEDED, env.runQueuedSendWork().state)

        assertTrue(env.db.outboxDao().getAllOutboxModels().isEmpty())
        val received = inbox("janis@mail.example", "INBOX").single { it.subject == "Hello" }
        assertEquals("<p>Hi Janis</p><p>sig</p>", received.body)
        assertEquals("anna@mail.example", received.from.address)
        assertEquals("Hello", inbox("anna@mail.example", "INBOX/Sent").last().subject)
    }

    @Test
    fun messageWithoutRecipientsIsSavedAsDraft() = runBlocking {
        val vm = env.viewModel()
        vm._subjectText.value = "Later"
        vm.createSend(env.app)

        assertEquals(ComposeAction.DRAFT.action, env.db.outboxDao().getAllOutboxModels().single().uid)
        assertEquals(WorkInfo.State.SUCCEEDED, env.runQueuedSendWork().state)
        assertEquals("Later", inbox("anna@mail.example", "INBOX/draft").last().subject)
        assertTrue(inbox("anna@mail.example", "INBOX/Sent").none { it.subject == "Later" })
    }
}
