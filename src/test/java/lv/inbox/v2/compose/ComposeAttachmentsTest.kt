/*
 * Tests attachments in the compose view model. A fresh ComposeTestEnv is made before each test and
 * closed after it; it supplies the app, the view model, the server and a way to run queued send
 * work. One test sends a real message with two attachments and reads it from the recipient's
 * INBOX. The others call the size check and the staged-file deletion directly.
 */
package lv.inbox.v2.compose

import android.net.Uri
import java.io.File
import kotlinx.coroutines.runBlocking
import lv.inbox.mailapp.rest.model.Contact
import lv.inbox.stub.mailStore
import lv.inbox.v2.compose.data.ContactChipData
import lv.inbox.v2.compose.data.EmailContactEvents
import lv.inbox.v2.compose.data.EmailType
import lv.inbox.v2.message.model.IsFileComposeAttachmentAdapter
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Attachments (files, voice notes), the 50 MiB limit, removal, and the send button's checks. */
@RunWith(RobolectricTestRunner::class)
class ComposeAttachmentsTest {
    private lateinit var env: ComposeTestEnv

    @Before
    fun setUp() {
        env = ComposeTestEnv()
    }

    @After
    fun tearDown() = env.close()

    /**
     * The stream is empty but the declared size is set, so the size check is shown to use the
     * declared size.
     */
    private fun sized(size: Long) = IsFileComposeAttachmentAdapter("".byteInputStream(), "big.bin", size, "application/octet-stream", "file:///big.bin")

    @Test
    fun attachedFileAndVoiceNoteReachTheRecipient() = runBlocking {
        val vm = env.viewModel()
        val photo = File(env.app.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val voice = File(env.app.cacheDir, "voice.m4a").apply { writeBytes(byteArrayOf(9, 9)) }
        vm.onFilePathsListChange(listOf(Uri.fromFile(photo)), env.app)
        // Attachments are added asynchronously, so each one is awaited before the next; the
        // assertion later relies on this order.
        env.waitFor("photo") { vm.attachmentState.composeAttachment.size == 1 }
        vm.addVoiceAttachment(voice.path, env.app)
        env.waitFor("voice note") { vm.attachmentState.composeAttachment.size == 2 }

        vm.onTriggerEvents(EmailContactEvents.addEmailChip(ContactChipData(contact = Contact(null, null, "janis@mail.example", null)), EmailType.TO))
        vm._subjectText.value = "Files"
        vm.createSend(env.app)
        // createSend only queues the message; running the queued work is what delivers it to the
        // server.
        env.runQueuedSendWork()

        // single() also requires that exactly one message with this subject arrived.
        val received = env.server.mailStore.folder("janis@mail.example", "INBOX")!!.messages.values.single { it.subject == "Files" }
        assertEquals(listOf("photo.jpg", "voice.m4a"), received.attachments.map { it.name })
        assertArrayEquals(byteArrayOf(1, 2, 3), received.attachments[0].bytes)
    }

    @Test
    fun limitIsFiftyMebibytesInTotal() {
        val vm = env.viewModel()
        // 52,428,800 bytes. The limit is exclusive: limit − 1 passes and the limit itself fails.
        // Two halves of 26,214,400 bytes each also fail, so sizes are summed.
        val limit = 50L * 1024 * 1024
        assertTrue(vm.isValidAttachmentSize(listOf(sized(limit - 1))))
        assertFalse(vm.isValidAttachmentSize(listOf(sized(limit))))
        assertFalse(vm.isValidAttachmentSize(listOf(sized(limit / 2), sized(limit / 2))))
    }

    @Test
    fun removingAStagedAttachmentDeletesOnlyItsStagedCopy() {
        val vm = env.viewModel()
        // Only a copy under filesDir/outbox-attachments is deleted; a picked file elsewhere is
        // left in place.
        val staged = File(File(env.app.filesDir, "outbox-attachments").apply { mkdirs() }, "copy").apply { writeText("x") }
        val picked = File(env.app.cacheDir, "picked.txt").apply { writeText("y") }
        vm.deleteStagedAttachmentFile(env.app, IsFileComposeAttachmentAdapter("".byteInputStream(), "copy", 1, "text/plain", Uri.fromFile(staged).toString()))
        vm.deleteStagedAttachmentFile(env.app, IsFileComposeAttachmentAdapter("".byteInputStream(), "picked", 1, "text/plain", Uri.fromFile(picked).toString()))
        assertFalse(staged.exists())
        assertTrue(picked.exists())
    }
}
