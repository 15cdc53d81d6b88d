/*
 * Drives the whole app through MailAppRule, signed in as one user, from the home screen's compose
 * button into the compose screen. It checks delivery with the signature, a recorded voice note and
 * a linked cloud file. Each test opens compose and waits on test tags and on the rich editor's
 * HTML, because the signature arrives from the server after the screen appears. Sending queues
 * unique work named OutboxSendWork, whose constraints are released by hand through the WorkManager
 * test driver. The recorder test installs SpeakingMediaRecorder so that the recorded file has
 * content.
 */
package lv.inbox.v2.compose

import android.Manifest
import android.app.Application
import android.media.MediaRecorder
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import lv.inbox.mailapp.App
import lv.inbox.mailapp.activity.compose.InboxRichEditor
import lv.inbox.mailapp.testing.MailAppRule
import lv.inbox.mailapp.testing.waitForTag
import lv.inbox.stub.mailStore
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** From the start: the compose button opens compose, and the message written there is delivered. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class ComposeScreenTest {
    /**
     * app.compose is the Compose test rule used for every node lookup; app.server holds the
     * mailboxes read after sending.
     */
    @get:Rule
    val app = MailAppRule(signInAs = "anna@mail.example")

    @Before
    fun workManager() {
        val context = ApplicationProvider.getApplicationContext<App>()
        // A synchronous executor runs released work on the calling thread. The app's own
        // workerFactory is used so the app builds the worker as it normally does.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).setWorkerFactory(context.workerFactory).build()
        )
    }

    @Test
    fun messageWrittenAfterTheComposeButtonReachesTheRecipientWithTheSignature() {
        val c = app.compose
        openCompose()
        c.onNodeWithTag("compose_to_input").performTextInput("janis@mail.example")
        c.onNodeWithTag("compose_to_input").performImeAction()
        // The typed address becomes a chip after the IME action; the chip's tag ends with the
        // address.
        waitForTag(c, "compose_to_chip_janis@mail.example")
        // No subject: sending asks first.
        c.onNodeWithTag("compose_send").performClick()
        waitForTag(c, "compose_send_without_subject")
        c.onNodeWithTag("compose_send_without_subject").performClick()
        waitForTag(c, "home_screen")

        val context = ApplicationProvider.getApplicationContext<Application>()
        val workManager = WorkManager.getInstance(context)
        // The unique work appears only some time after the screen returns home, and only then can
        // its constraints be met.
        c.waitUntil(10_000) { workManager.getWorkInfosForUniqueWork("OutboxSendWork").get().isNotEmpty() }
        val work = workManager.getWorkInfosForUniqueWork("OutboxSendWork").get().single()
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        c.waitUntil(10_000) {
            // The message has no subject, so it is found by its sender and its empty subject.
            app.server.mailStore.folder("janis@mail.example", "INBOX")?.messages?.values?.any { it.from.address == "anna@mail.example" && it.subject.isEmpty() } == true
        }
        val received = app.server.mailStore.folder("janis@mail.example", "INBOX")!!.messages.values.last { it.from.address == "anna@mail.example" && it.subject.isEmpty() }
        // The editor's body, with the identity's signature, reached the view model and was sent.
        assertTrue(received.body, received.body.contains("<p>--<br>Anna Berzina</p>"))
        // The server files its Sent copy after the recipients' copies.
        c.waitUntil(10_000) {
            // The Sent copy is matched by a body identical to the delivered one.
            app.server.mailStore.folder("anna@mail.example", "INBOX/Sent")!!.messages.values.any { it.subject.isEmpty() && it.body == received.body }
        }
    }

    /**
     * Walks the view tree depth-first from the window's decor view and returns the first
     * InboxRichEditor found, or null if none is attached yet.
     */
    private fun editor(v: View = app.compose.activity.window.decorView): InboxRichEditor? =
        v as? InboxRichEditor ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editor(g.getChildAt(it)) } }

    /** Opens compose from the home screen and waits until it has settled: the home screen gone, the sender's signature (from the server) in the editor. */
    private fun openCompose() {
        val c = app.compose
        waitForTag(c, "home_compose_fab")
        c.onNodeWithTag("home_compose_fab").performClick()
        waitForTag(c, "compose_to_input")
        c.waitUntil(10_000) { c.onAllNodesWithTag("home_screen").fetchSemanticsNodes().isEmpty() }
        // The editor's HTML contains the sender's display name only once the server's signature
        // has been inserted.
        c.waitUntil(10_000) { editor()?.html?.contains("Anna Berzina") == true }
        c.waitForIdle()
    }

    /**
     * Opens compose, then the attach menu, then the option whose tag ends with [option].
     */
    private fun openAttachOption(option: String) {
        val c = app.compose
        openCompose()
        c.onNodeWithTag("compose_attach").performClick()
        waitForTag(c, "compose_attachment_option_$option")
        c.onNodeWithTag("compose_attachment_option_$option").performClick()
    }

    @Test
    @Config(shadows = [SpeakingMediaRecorder::class])
    fun voiceNoteRecordedFromTheAttachMenuIsAttached() {
        val c = app.compose
        // Recording needs the audio permission granted on the shadow application.
        shadowOf(c.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openAttachOption("voice_recorder")
        waitForTag(c, "compose_voice_record")
        c.onNodeWithTag("compose_voice_record").performClick()
        // The first tap starts recording, and the timer text showing confirms it. The second tap
        // stops it.
        c.waitUntilAtLeastOneExists(hasText("0:00"), 10_000)
        c.onNodeWithTag("compose_voice_record").performClick()
        // Exactly one voice_ file must exist in the cache dir; its name is part of the attachment
        // chip's tag.
        val note = c.activity.cacheDir.listFiles { f -> f.name.startsWith("voice_") }!!.single()
        waitForTag(c, "compose_attachment_${note.name}")
    }

    @Test
    fun cloudFilePickedFromTheAttachMenuIsLinkedInTheBody() {
        val c = app.compose
        openAttachOption("from_cloud")
        c.waitUntilAtLeastOneExists(hasText("notes.txt"), 10_000)
        // The picker's entry is selected, then the single selection is confirmed.
        c.onNodeWithText("notes.txt").performClick()
        c.onNodeWithText("Add 1 to chat").performClick()
        // A cloud file is added as a link in the body, not as an attachment.
        c.waitUntil(10_000) { editor()?.html?.contains(">notes.txt</a>") == true }
        // The confirm button disappearing shows that the picker has closed.
        c.waitUntil(10_000) { c.onAllNodes(hasText("Add 1 to chat")).fetchSemanticsNodes().isEmpty() }
    }
}

/** Robolectric's recorder writes nothing: this one leaves a short note in its output file. */
@Implements(MediaRecorder::class)
class SpeakingMediaRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(ByteArray(2048) { it.toByte() })
    }
}
