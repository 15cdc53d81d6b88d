/*
 * Opens the compose view model through each of the navigation graph's entry helpers:
 * setMessageOnce, handleEmailAddress, shareAttachments and ComposeShareInitializer. It checks the
 * subject, recipient chips, quoted HTML, action flag, body and attachments that each helper fills
 * in. The helpers are launched on MainScope, so they only make progress while waitFor idles the
 * main looper. The signed-in user is the environment's default, and that address appears in both
 * the original's To and Cc lists, which is what reply all must drop.
 */
package lv.inbox.v2.compose

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import lv.inbox.v2.compose.data.ComposeAction
import lv.inbox.v2.compose.data.ComposeViewModel
import lv.inbox.v2.message.model.Attachment
import lv.inbox.v2.message.model.Message
import lv.inbox.v2.messagelist.model.EmailAddress
import lv.inbox.v2.navigation.graph.ComposeShareInitializer
import lv.inbox.v2.navigation.graph.handleEmailAddress
import lv.inbox.v2.navigation.graph.setMessageOnce
import lv.inbox.v2.navigation.graph.shareAttachments
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Compose opened for reply, reply all, forward, a draft, mailto, share and an address argument. */
@RunWith(RobolectricTestRunner::class)
class ComposePrefillTest {
    private lateinit var env: ComposeTestEnv

    @Before
    fun setUp() {
        env = ComposeTestEnv()
    }

    @After
    fun tearDown() = env.close()

    /**
     * The shared original has one sender, two To addresses (the signed-in user and another) and
     * two Cc addresses (a third address and the signed-in user again). It also has one attachment.
     */
    private val original = Message(
        msguid = 7,
        folder = "INBOX",
        subject = "Lunch",
        from = listOf(EmailAddress("Janis Ozols", "janis@mail.example")),
        to = listOf(EmailAddress("Anna Berzina", "anna@mail.example"), EmailAddress("", "liga@other.example")),
        cc = listOf(EmailAddress("", "peteris@other.example"), EmailAddress("", "anna@mail.example")),
        messageText = "<p>Shall we?</p>",
        attachments = listOf(Attachment(id = "1", name = "menu.pdf", mime = "application/pdf", size = 10)),
    )

    /**
     * Maps the chip list chosen by [chips] from the current emailsState to plain address strings,
     * so assertions compare strings.
     */
    private fun ComposeViewModel.addresses(chips: (lv.inbox.v2.compose.data.EmailState) -> List<lv.inbox.v2.compose.data.ContactChipData>) =
        chips(emailsState.value).map { it.emailAddress }

    /** [identityFirst]: the sender's identity is loaded first, as the compose screen does on opening. */
    private fun open(action: Int, identityFirst: Boolean = false): ComposeViewModel = env.viewModel().also { vm ->
        if (identityFirst) vm.initAlias().also { env.waitFor("identity") { vm.signatureLoaded.value } }
        // setMessageOnce receives a timestamp string, from which the quote header's date line is
        // formatted, and a fresh state holding false.
        MainScope().launch { setMessageOnce(original, "2024-05-01T12:30:00", vm, env.app, action, mutableStateOf(false)) }
    }

    @Test
    fun replyAnswersTheSenderAndQuotesTheMessage() {
        val vm = open(ComposeAction.REPLY.action, identityFirst = true)
        // The quoted HTML and the To chips are filled in separately, so the wait needs both.
        env.waitFor("reply") { vm.replyHtmlText.value.isNotEmpty() && vm.emailsState.value.toEmailChips.isNotEmpty() }
        // The reply goes out under the user's name, not under the name of the person answered.
        assertEquals("Anna Berzina", vm.personalFrom.value)
        // A reply prefixes the subject with "RE: " and flags the action as ANSWERED.
        assertEquals("RE: Lunch", vm.subjectText.value)
        // Only the original sender is answered; the original's other recipients are left out.
        assertEquals(listOf("janis@mail.example"), vm.addresses { it.toEmailChips })
        assertEquals("ANSWERED", vm.composeActionFlag.value)
        val quoted = vm.replyHtmlText.value
        assertTrue(quoted, quoted.contains("<blockquote><p>Shall we?</p></blockquote>"))
        assertTrue(quoted, quoted.contains("<b>From: </b>janis@mail.example"))
        // The quote header's date line is the timestamp passed to setMessageOnce, formatted with
        // weekday, month name, day, year and 24-hour time.
        assertTrue(quoted, quoted.contains("Wed, May 01, 2024, 12:30"))
    }

    @Test
    fun replyAllLeavesOutTheOwnAddress() {
        val vm = open(ComposeAction.REPLY_ALL.action)
        // Chips arrive one at a time, so the wait is on the final counts. To holds the sender plus
        // the other To address. Cc holds the one address that is not the signed-in user.
        env.waitFor("reply all") {
            vm.replyHtmlText.value.isNotEmpty() && vm.emailsState.value.toEmailChips.size == 2 &&
                vm.emailsState.value.ccEmailChips.size == 1
        }
        assertEquals("RE: Lunch", vm.subjectText.value)
        // The order of the To chips is not fixed, so the addresses are compared as a set.
        assertEquals(setOf("liga@other.example", "janis@mail.example"), vm.addresses { it.toEmailChips }.toSet())
        assertEquals(listOf("peteris@other.example"), vm.addresses { it.ccEmailChips })
    }

    @Test
    fun forwardKeepsTheAttachmentsAndQuotesTheSubject() {
        val vm = open(ComposeAction.FORWARD.action)
        env.waitFor("forward") { vm.replyHtmlText.value.isNotEmpty() }
        assertEquals("FWD: Lunch", vm.subjectText.value)
        assertEquals("FORWARDED", vm.composeActionFlag.value)
        // A forward starts with no recipients but carries over the original's attachment list, and
        // is flagged FORWARDED.
        assertTrue(vm.emailsState.value.toEmailChips.isEmpty())
        assertEquals(listOf("menu.pdf"), vm.attachmentState.composeAttachment.map { it.name })
        // The quoted header repeats the new subject, with its FWD: prefix.
        assertTrue(vm.replyHtmlText.value.contains("<b>Subject: </b>FWD: Lunch"))
    }

    @Test
    fun continuedDraftRestoresSubjectBodyRecipientsAndAttachments() {
        val vm = open(ComposeAction.CONTINUE_FROM_DRAFT.action, identityFirst = true)
        // Unlike reply all, a draft keeps both Cc entries, including the user's own address.
        env.waitFor("draft") { vm.attachmentState.composeAttachment.isNotEmpty() && vm.emailsState.value.ccEmailChips.size == 2 }
        // A draft is the user's own message: the name it was written under stays.
        assertEquals("Janis Ozols", vm.personalFrom.value)
        assertEquals("Lunch", vm.subjectText.value)
        // The draft body is restored as it was, not quoted.
        assertEquals("<p>Shall we?</p>", vm.messageText.value)
        assertEquals(ComposeAction.CONTINUE_FROM_DRAFT.action, vm.composeAction.value)
        assertEquals(setOf("anna@mail.example", "liga@other.example"), vm.addresses { it.toEmailChips }.toSet())
    }

    @Test
    fun mailtoFillsRecipientsSubjectAndLinkedBody() {
        val vm = env.viewModel()
        MainScope().launch {
            // The whole mailto URI is passed URL-encoded. Its address becomes a To chip, cc
            // becomes a Cc chip, and subject and body fill their fields. The URL in the body is
            // turned into a link.
            handleEmailAddress(Uri.encode("mailto:janis@mail.example?cc=liga@other.example&subject=Hi&body=See%20https://a.example/x"), vm)
        }
        env.waitFor("mailto chips") { vm.emailsState.value.ccEmailChips.isNotEmpty() && vm.emailsState.value.toEmailChips.isNotEmpty() }
        assertEquals("Hi", vm.subjectText.value)
        // The prefilled body lands in _initialBodyText, not in messageText.
        assertEquals("See <a href=\"https://a.example/x\">https://a.example/x</a>", vm._initialBodyText.value)
        assertEquals(listOf("janis@mail.example"), vm.addresses { it.toEmailChips })
        assertEquals(listOf("liga@other.example"), vm.addresses { it.ccEmailChips })
    }

    @Test
    fun addressArgumentAndSharedTextAndFilePrefill() {
        val vm = env.viewModel()
        // The file holds five bytes and is shared as a file URI.
        val file = File(env.app.cacheDir, "notes.txt").apply { writeText("notes") }
        // As in the graph's effects: on the main thread, which the view model's steps also use.
        MainScope().launch {
            // A JSON-encoded EmailAddress, rather than a mailto URI, becomes a single To chip.
            handleEmailAddress(Gson().toJson(EmailAddress("Janis Ozols", "janis@mail.example")), vm)
            shareAttachments(listOf(Uri.fromFile(file)), null, vm, env.app)
        }
        // The share initializer is invoked directly on the test thread. It sets the subject and an
        // initial body in which the URL is linked.
        ComposeShareInitializer("Look at https://b.example", "Shared", vm)()
        env.waitFor("shared prefill") {
            vm.emailsState.value.toEmailChips.isNotEmpty() && vm.attachmentState.composeAttachment.isNotEmpty()
        }
        assertEquals(listOf("janis@mail.example"), vm.addresses { it.toEmailChips })
        assertEquals("Shared", vm.subjectText.value)
        assertEquals("Look at <a href=\"https://b.example\">https://b.example</a>", vm._initialBodyText.value)
        // The attachment's name and size are read from the shared file: 5 bytes, the length of the
        // text written to it.
        assertEquals(listOf("notes.txt" to 5L), vm.attachmentState.composeAttachment.map { it.name to it.size })
    }
}
