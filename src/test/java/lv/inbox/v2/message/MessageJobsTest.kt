/*
 * Drives MessageViewModel directly over the repository and service that MessageTestEnv builds, and
 * checks each message job through the view model's state flows or its callbacks. setUp makes a
 * fresh env and view model for every test, and tearDown closes the env, so the server, database
 * and cache directory never carry over from one test to the next. Most tests go through open,
 * which waits for either outcome, so a failed load surfaces as an assertion rather than a timeout.
 * Cache behaviour is tested by reading and writing files in env.cacheDir directly, using the same
 * name pattern the repository uses.
 */
package lv.inbox.v2.message

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import lv.inbox.stub.NewMessage
import lv.inbox.stub.StoredAddress
import lv.inbox.stub.blockedSenders
import lv.inbox.v2.message.data.AttachmentOpenRequest
import lv.inbox.v2.message.data.MessageCacheKey
import lv.inbox.v2.message.data.MessageViewModel
import lv.inbox.v2.messagelist.model.EnvelopeModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The message view's jobs through MessageViewModel against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MessageJobsTest {
    /**
     * Assigned in setUp before each test, which is why both fields are lateinit.
     */
    private lateinit var env: MessageTestEnv
    private lateinit var vm: MessageViewModel

    @Before
    fun setUp() {
        env = MessageTestEnv()
        vm = env.viewModel()
    }

    @After
    fun tearDown() = env.close()

    /**
     * Returns the cache key that messageState is indexed by; the key holds only folder and uid,
     * not the remote-images choice.
     */
    private fun open(folder: String, uid: Long, remoteImages: Boolean = false) =
        MessageCacheKey(folder, uid).also { key ->
            vm.getMessage(folder, uid, remoteImages)
            // Stops on an error as well as on success, so a missing message ends the wait instead
            // of running to the ten-second timeout.
            env.waitFor("message $key") { vm.messageState.value[key] != null || vm.messageErrorState.value != null }
        }

    @Test
    fun openShowsHeaderBodyAndAttachmentsAndLaterOpensComeFromTheCache() {
        val uid = env.uid("INBOX", "Project plan for June")
        val key = open("INBOX", uid)
        // getValue throws if open ended on an error, so a failed load fails here before any field
        // is compared.
        val message = vm.messageState.value.getValue(key)
        assertEquals("Project plan for June", message.subject)
        assertEquals("peter@company.example", message.from.single().address)
        assertEquals("anna@mail.example", message.to.single().address)
        assertEquals("<p>Please find the plan attached.</p>", message.messageText)
        assertEquals("plan.txt", message.attachments.single().name)

        // Gone from the server, the message still opens from its cache file.
        env.store.remove(env.user, "INBOX", listOf(uid))
        // A second view model starts with empty state of its own but shares the env's repository
        // and cache directory, so with the message gone from the server only the cache file can
        // supply it.
        val second = env.viewModel()
        second.getMessage("INBOX", uid)
        env.waitFor { second.messageState.value[key] != null || second.messageErrorState.value != null }
        assertEquals("Project plan for June", second.messageState.value[key]?.subject)
    }

    @Test
    fun corruptCacheFileIsFetchedAgainAndAMissingMessageGivesAnError() {
        val uid = env.uid("INBOX", "Dinner on Saturday?")
        // Empties the cache so the corrupt file written next is the only entry for this uid.
        env.cacheDir.listFiles()!!.forEach { it.delete() }
        // The name is user, folder, uid, the remote-images flag (false here) and html, joined by
        // underscores; the same pattern with true appears once remote images are requested.
        File(env.cacheDir, "${env.user}_INBOX_${uid}_false_html").writeText("{not json")
        val key = open("INBOX", uid)
        assertEquals("Dinner on Saturday?", vm.messageState.value[key]?.subject)
        // After the corrupt file fails to parse, the message is fetched again and the file is
        // overwritten with content that holds the subject.
        assertTrue(File(env.cacheDir, "${env.user}_INBOX_${uid}_false_html").readText().contains("Dinner"))

        // The test takes uid 999 to be absent, and the failed fetch must put the server's 404 into
        // messageErrorState.
        open("INBOX", 999)
        assertNull(vm.messageState.value[MessageCacheKey("INBOX", 999)])
        assertTrue(vm.messageErrorState.value!!.contains("404"))
    }

    @Test
    fun remoteImagesAreLeftOutUntilAskedFor() {
        val stored = env.store.deliver(
            env.user, "INBOX",
            NewMessage("News", StoredAddress("Shop", "news@shop.example"), emptyList(),
                "<p>Offer</p><img src=\"https://shop.example/banner.png\">"),
        )
        val key = open("INBOX", stored.uid)
        // Without remote images the img element is removed entirely, leaving only the paragraph.
        assertEquals("<p>Offer</p>", vm.messageState.value[key]?.messageText)
        // open returns at once here because the key already holds the first version, so the next
        // line waits for that entry to be replaced by the version with the image.
        open("INBOX", stored.uid, remoteImages = true)
        env.waitFor { vm.messageState.value[key]?.messageText?.contains("banner.png") == true }
    }

    @Test
    fun reportSpamMovesToSpamAndNotSpamMovesBack() {
        val uid = env.uid("INBOX", "Your invoice 2025-06")
        var done = false
        // The view model takes the uid as an Int, so the Long from the store is narrowed.
        vm.reportSpam("INBOX", uid.toInt(), onSuccess = { done = true }, onFailure = { throw AssertionError(it) })
        env.waitFor("spam") { done }
        assertNull(env.store.message(env.user, "INBOX", uid))
        // The message gets a new uid in INBOX/spam, and that uid is the one notSpam must use.
        val spamUid = env.uid("INBOX/spam", "Your invoice 2025-06")

        done = false
        vm.notSpam("INBOX/spam", spamUid.toInt(), onSuccess = { done = true }, onFailure = { throw AssertionError(it) })
        env.waitFor("not spam") { done }
        assertNotNull(env.uid("INBOX", "Your invoice 2025-06"))

        // Reporting a message that is no longer there fails and says why.
        var failure: Any? = null
        // onFailure may be called with null, so null is turned into an empty string to still mark
        // that the failure happened.
        vm.reportSpam("INBOX", uid.toInt(), onSuccess = { throw AssertionError("reported") }, onFailure = { failure = it ?: "" })
        env.waitFor("failure") { failure != null }
    }

    @Test
    fun blockSenderBlocksTheEnvelopesSender() {
        val uid = env.uid("INBOX/spam", "You have won a prize")
        var done = false
        // The envelope carries only uid and folder; the blocked address must be resolved from
        // those, and the trailing lambda is the completion callback.
        vm.blockSenderOrRecipient(EnvelopeModel(msguid = uid, folder = "INBOX/spam"), isSender = true) { done = true }
        env.waitFor("block") { done }
        assertEquals(setOf("winner@prize.example"), env.server.blockedSenders(env.user))
    }

    @Test
    fun viewSourceLoadsTheEmlAndClears() {
        val uid = env.uid("INBOX", "Project plan for June")
        vm.fetchMessageEml(uid.toInt(), "INBOX")
        // Waits for both the text and the end of loading, so the assertions never see a
        // half-finished load.
        env.waitFor("eml") { vm.messageEmlState.value != null && !vm.isLoadingEml.value }
        val eml = vm.messageEmlState.value!!
        // Checking lines() requires the Subject header to be a whole line of the source, not just
        // a substring.
        assertTrue(eml.lines().contains("Subject: Project plan for June"))
        assertTrue(eml.contains("Content-Disposition: attachment; filename=\"plan.txt\""))
        // The assertion below runs without waiting, so clearing must take effect synchronously.
        vm.clearMessageEml()
        assertNull(vm.messageEmlState.value)
    }

    @Test
    fun attachmentOpensFromTheCacheAndDownloadsToPublicStorage() {
        val uid = env.uid("INBOX", "Project plan for June")
        val key = open("INBOX", uid)
        val message = vm.messageState.value.getValue(key)
        val attachment = message.attachments.single()
        val opened = mutableListOf<AttachmentOpenRequest>()
        val downloaded = mutableListOf<File>()
        // Collectors run on the main dispatcher, so they advance only when waitFor idles the main
        // looper.
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch { vm.attachmentOpenRequest.collect { opened += it } }
        scope.launch { vm.downloadedFile.collect { downloaded += it } }
        env.waitFor { true }

        // Expected to emit one open request carrying the name, the mime type and a local file that
        // holds the attachment's bytes.
        vm.downloadAndOpenAttachment(attachment, message, env.app)
        env.waitFor("open request") { opened.isNotEmpty() }
        assertEquals("plan.txt", opened.single().name)
        assertEquals("text/plain", opened.single().mime)
        assertEquals("1. Kick-off\n2. Design\n3. Build\n", opened.single().file.readText())

        vm.downloadAttachmentToPublic(env.app, message.folder, message.msguid, attachment.href!!, "plan.txt", attachment.mime)
        // The same name is requested twice, so the second file must be renamed with a counter
        // before the extension: plan.txt, then plan (1).txt.
        vm.downloadAttachmentToPublic(env.app, message.folder, message.msguid, attachment.href!!, "plan.txt", attachment.mime)
        env.waitFor("downloads") { downloaded.size == 2 }
        assertEquals(setOf("plan.txt", "plan (1).txt"), downloaded.map { it.name }.toSet())
        // Both downloads must hold exactly the bytes of the file that was opened.
        assertFalse(downloaded.any { it.readText() != opened.single().file.readText() })
        // Cancelling the scope stops both collectors, which would otherwise keep running after the
        // test ends.
        scope.cancel()
    }
}
