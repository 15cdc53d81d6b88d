package lv.inbox.v2.compose

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
import lv.inbox.mailapp.App
import lv.inbox.mailapp.testing.MailAppRule
import lv.inbox.mailapp.testing.waitForTag
import lv.inbox.stub.mailStore
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** From the start: the compose button opens compose, and the message written there is delivered. */
@RunWith(AndroidJUnit4::class)
class ComposeScreenTest {
    @get:Rule
    val app = MailAppRule(signInAs = "anna@mail.example")

    @Before
    fun workManager() {
        val context = ApplicationProvider.getApplicationContext<App>()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).setWorkerFactory(context.workerFactory).build()
        )
    }

    @Test
    fun messageWrittenAfterTheComposeButtonReachesTheRecipientWithTheSignature() {
        val c = app.compose
        waitForTag(c, "home_compose_fab")
        c.onNodeWithTag("home_compose_fab").performClick()
        waitForTag(c, "compose_to_input")
        // The sender identity has come from the server (its signature follows it into the editor).
        c.waitUntil(10_000) {
            c.onAllNodesWithTag("compose_from").fetchSemanticsNodes().any { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.any { it.text.contains("Anna Berzina") } == true
            }
        }
        c.waitForIdle()
        c.onNodeWithTag("compose_to_input").performTextInput("janis@mail.example")
        c.onNodeWithTag("compose_to_input").performImeAction()
        waitForTag(c, "compose_to_chip_janis@mail.example")
        // No subject: sending asks first.
        c.onNodeWithTag("compose_send").performClick()
        waitForTag(c, "compose_send_without_subject")
        c.onNodeWithTag("compose_send_without_subject").performClick()
        waitForTag(c, "home_screen")

        val context = ApplicationProvider.getApplicationContext<Application>()
        val workManager = WorkManager.getInstance(context)
        c.waitUntil(10_000) { workManager.getWorkInfosForUniqueWork("OutboxSendWork").get().isNotEmpty() }
        val work = workManager.getWorkInfosForUniqueWork("OutboxSendWork").get().single()
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        c.waitUntil(10_000) {
            app.server.mailStore.folder("janis@mail.example", "INBOX")?.messages?.values?.any { it.from.address == "anna@mail.example" && it.subject.isEmpty() } == true
        }
        val received = app.server.mailStore.folder("janis@mail.example", "INBOX")!!.messages.values.last { it.from.address == "anna@mail.example" && it.subject.isEmpty() }
        // The editor's body, with the identity's signature, reached the view model and was sent.
        assertTrue(received.body, received.body.contains("<p>--<br>Anna Berzina</p>"))
        assertTrue(app.server.mailStore.folder("anna@mail.example", "INBOX/Sent")!!.messages.values.any { it.subject.isEmpty() && it.body == received.body })
    }
}
