/*
 * Launches MainActivity from a cold start with an intent built the way the system would build it
 * for a push tap or a share, then waits for the expected screen. The account is signed in before
 * the launch. The compose rule starts empty and attaches to whatever activity ActivityScenario
 * starts.
 */
package lv.inbox.mailapp

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import lv.inbox.mailapp.testing.StubServerRule
import lv.inbox.mailapp.testing.signIn
import lv.inbox.stub.NewMessage
import lv.inbox.stub.StoredAddress
import lv.inbox.stub.mailStore
import lv.inbox.v2.push.PushExtras
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** Cold starts: a tapped push notification or another app's share starts MainActivity with its intent. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class ColdStartTest {
    private val stub = StubServerRule()
    private val compose = createEmptyComposeRule()

    /**
     * RuleChain puts the stub server outside the compose rule, so the server starts first and
     * stops last.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun tappedPushOpensItsMessage() {
        val anna = "anna@mail.example"
        signIn(anna, "password1")
        val janis = StoredAddress("Janis Ozols", "janis@mail.example")
        // The message is delivered straight into the server's mail store. Its returned uid
        // identifies it in the push extras.
        val arrived = stub.server.mailStore.deliver(
            anna, "INBOX", NewMessage("Concert tickets", janis, listOf(StoredAddress("Anna Berzina", anna)), "<p>Got them.</p>")
        )
        // The extras follow a push payload: account, folder, message uid as a string, subject and
        // sender address.
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(PushExtras.ACCOUNT, anna)
            .putExtra(PushExtras.FOLDER, "INBOX")
            .putExtra(PushExtras.MSGUID, arrived.uid.toString())
            .putExtra(PushExtras.SUBJECT, "Concert tickets")
            .putExtra(PushExtras.FROM, janis.address)

        // use closes the scenario, which finishes the activity once the waits are done.
        ActivityScenario.launch<MainActivity>(intent).use {
            // First waits up to 30 s for the message view, then up to 10 s for the subject text.
            // The substring match also accepts the subject inside a longer text.
            compose.waitUntilAtLeastOneExists(hasTestTag("message_view"), 30_000)
            compose.waitUntilAtLeastOneExists(hasText("Concert tickets", substring = true), 10_000)
        }
    }

    @Test
    fun sharedTextOpensComposeWithItsSubject() {
        signIn("anna@mail.example", "password1")
        // ACTION_SEND with text/plain, as another app's share would send it.
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setAction(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Look at these tulips")
            .putExtra(Intent.EXTRA_SUBJECT, "Tulips")

        ActivityScenario.launch<MainActivity>(intent).use {
            // Passes once the compose subject field shows "Tulips", which means EXTRA_SUBJECT
            // reached compose.
            compose.waitUntilAtLeastOneExists(hasTestTag("compose_subject") and hasText("Tulips"), 30_000)
        }
    }
}
