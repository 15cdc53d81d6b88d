/*
 * Checks that the compose view model takes its sender address, display name, signature id and
 * signature HTML from the server's identity and signature calls. It then checks that a message
 * sent through the queued outbox work carries that name and ends with that signature. initAlias
 * must run, and signatureLoaded must turn true, before the identity values are read.
 */
package lv.inbox.v2.compose

import kotlinx.coroutines.runBlocking
import lv.inbox.mailapp.rest.model.Contact
import lv.inbox.v2.compose.data.ContactChipData
import lv.inbox.v2.compose.data.EmailContactEvents
import lv.inbox.v2.compose.data.EmailType
import lv.inbox.stub.mailStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sender identity and signature from the identities/signatures calls. */
@RunWith(RobolectricTestRunner::class)
class ComposeIdentityTest {
    private lateinit var env: ComposeTestEnv

    @Before
    fun setUp() {
        env = ComposeTestEnv("janis@mail.example")
    }

    @After
    fun tearDown() = env.close()

    @Test
    fun senderAndSignatureComeFromTheDefaultIdentity() = runBlocking {
        val vm = env.viewModel()
        vm.initAlias()
        // initAlias loads asynchronously. waitFor idles the main looper until the flag turns true,
        // or fails after ten seconds.
        env.waitFor("signature") { vm.signatureLoaded.value }
        assertEquals("janis@mail.example", vm.fromMail.value)
        assertEquals("Janis Ozols", vm.personalFrom.value)
        assertEquals("1", vm.signatureId.value)
        assertEquals("<p>--<br>Janis Ozols</p>", vm.signature.value)

        vm.onTriggerEvents(EmailContactEvents.addEmailChip(ContactChipData(contact = Contact(null, null, "anna@mail.example", null)), EmailType.TO))
        vm._subjectText.value = "From Janis"
        // The signature sits between SIGNATURE_START and SIGNATURE_END markers. The delivered body
        // must end with the two breaks followed directly by the signature, so the markers do not
        // reach it.
        vm.sendMessageText("<p>Hi</p><br><br><!-- SIGNATURE_START -->${vm.signature.value}<!-- SIGNATURE_END -->")
        vm.createSend(env.app)
        // createSend only queues the message. runQueuedSendWork releases the unique send work and
        // waits for it to finish before the mailbox is read.
        env.runQueuedSendWork()
        val received = env.server.mailStore.folder("anna@mail.example", "INBOX")!!.messages.values.single { it.subject == "From Janis" }
        assertEquals("Janis Ozols", received.from.personal)
        assertTrue(received.body, received.body.endsWith("<br><br><p>--<br>Janis Ozols</p>"))
    }
}
