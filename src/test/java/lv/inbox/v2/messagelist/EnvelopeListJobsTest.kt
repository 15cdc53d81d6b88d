/*
 * Drives EnvelopeListViewModel through MailTestEnv, which supplies the mailbox store, the app
 * database, the server and passTime. The tests cover listing, sync, delete with undo, move, flags,
 * search, paging, errors, the outbox and account switching. Each test starts from loaded, which
 * initialises a folder and pumps until the first page is in; changes are then made directly on the
 * store to act as the server, and the list is read back as subjects. Deletes pass through
 * removeEnvelopesTemporarily and onMessagesListActionClick with a 5000 ms window, and
 * passTime(6000) is called to move past that window.
 */
package lv.inbox.v2.messagelist

import kotlinx.coroutines.runBlocking
import lv.inbox.stub.NewMessage
import lv.inbox.stub.StoredAddress
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.messagelist.model.Envelope
import lv.inbox.v2.messagelist.ui.screens.EnvelopeListEvents
import lv.inbox.v2.outbox.model.OutboxModel
import lv.inbox.v2.sync.envelopes.DeleteSuppressionStore
import lv.inbox.v2.sync.envelopes.SyncAction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The envelope list's jobs through EnvelopeListViewModel against the stand-in mailbox. */
@RunWith(RobolectricTestRunner::class)
class EnvelopeListJobsTest {
    /**
     * JUnit creates a new instance for every test, so each test gets its own env, which tearDown
     * closes.
     */
    private val env = MailTestEnv()
    private val user = env.user

    @After
    fun tearDown() = env.close()

    private fun subjects(vm: EnvelopeListViewModel) = vm.envelopeListState.value.envelopeList.map { it.subject }

    private fun loaded(folder: String = "INBOX"): EnvelopeListViewModel {
        val vm = env.envelopeViewModel()
        vm.ensureInitialized(folder, "test")
        // Also requires a non-empty list, so a state that is idle but still empty does not end the
        // wait.
        env.waitFor("first load") { !vm.envelopeListState.value.isLoading && vm.envelopeListState.value.envelopeList.isNotEmpty() }
        return vm
    }

    private fun uidOf(subject: String, folder: String = "INBOX") =
        env.store.folder(user, folder)!!.messages.values.first { it.subject == subject }.uid

    @Test
    fun showsTheFolderNewestFirst() {
        val vm = loaded()
        // The four seeded INBOX messages, newest first.
        assertEquals(
            listOf("Your invoice 2025-06", "Dinner on Saturday?", "Project plan for June", "Welcome to your mailbox"),
            subjects(vm),
        )
    }

    @Test
    fun syncBringsNewMailDropsVanishedMailAndShowsFlagChanges() {
        val vm = loaded()
        // Delivered with a date later than every seeded message, so it must sort first.
        env.store.deliver(user, "INBOX", NewMessage("Fresh news", StoredAddress("", "news@paper.example"), emptyList(), "<p>x</p>", date = "Fri, 06 Jun 2025 08:00:00 +0300"))
        env.store.remove(user, "INBOX", listOf(uidOf("Welcome to your mailbox")))
        // Sets bit 2 on the server, the change that sync must carry into the list; the final
        // assertion expects it to read as seen.
        env.store.setFlag(user, "INBOX", listOf(uidOf("Dinner on Saturday?")), 2, true)
        // A date without its weekday does not stop the delta: the message comes with the rest.
        env.store.deliver(user, "INBOX", NewMessage("No weekday", StoredAddress("", "news@paper.example"), emptyList(), "<p>y</p>", date = "06 Jun 2025 07:00:00 +0300"))

        vm.syncOnResume("INBOX", "test")
        // Waits for both new messages and for loading to end, so the assertions see the finished
        // delta.
        env.waitFor("sync") { "Fresh news" in subjects(vm) && "No weekday" in subjects(vm) && !vm.envelopeListState.value.isLoading }

        // The undated-weekday message is taken out of the comparison because only its presence is
        // asserted; the removed welcome message must be gone.
        assertEquals(listOf("Fresh news", "Your invoice 2025-06", "Dinner on Saturday?", "Project plan for June"), subjects(vm) - "No weekday")
        val dinner = vm.envelopeListState.value.envelopeList.first { it.subject == "Dinner on Saturday?" }
        assertFalse(Envelope.isUnseen(dinner.flags))
    }

    @Test
    fun deleteWaitsForTheUndoWindowAndUndoRestores() {
        val vm = loaded()
        val uid = uidOf("Your invoice 2025-06")
        // The returned handle is what undoPendingDeletes needs to put the envelopes back.
        val deletions = vm.removeEnvelopesTemporarily(listOf(uid))
        runBlocking { vm.onMessagesListActionClick(listOf(uid), env.app, SyncAction.ACTION_DELETE, "INBOX", delay = 5000L) }
        // The envelope leaves the list right away, before the delay has passed.
        assertFalse("Your invoice 2025-06" in subjects(vm))

        vm.undoPendingDeletes(deletions)
        env.waitFor("undo") { "Your invoice 2025-06" in subjects(vm) }
        // Moves past the 5000 ms window; after the undo, the delete must not reach the server.
        env.passTime(6000)
        env.waitFor { true }
        // Restored at index 0, its place as the newest message.
        assertEquals(0, subjects(vm).indexOf("Your invoice 2025-06"))
        assertTrue(env.store.message(user, "INBOX", uid) != null)

        // Without undo the delete reaches the server once the window has passed: the message goes to the trash.
        vm.removeEnvelopesTemporarily(listOf(uid))
        runBlocking { vm.onMessagesListActionClick(listOf(uid), env.app, SyncAction.ACTION_DELETE, "INBOX", delay = 5000L) }
        env.passTime(6000)
        env.waitFor("delete on server") { env.store.message(user, "INBOX", uid) == null }
        // The delete moves the message to INBOX/trash, which holds only this message.
        assertEquals(listOf("Your invoice 2025-06"), env.store.folder(user, "INBOX/trash")!!.messages.values.map { it.subject })
        // The pending delete's suppression entry must be cleared once the server call is done.
        env.waitFor("delete done") { DeleteSuppressionStore.getSuppressedMsgUids(user, "INBOX").isEmpty() }
    }

    @Test
    fun syncDoesNotBringBackAMessageWhoseDeleteIsPending() {
        val vm = loaded()
        val uid = uidOf("Dinner on Saturday?")
        vm.removeEnvelopesTemporarily(listOf(uid))
        runBlocking { vm.onMessagesListActionClick(listOf(uid), env.app, SyncAction.ACTION_DELETE, "INBOX", delay = 5000L) }
        // Changing a flag on the server makes the message differ on the next sync, so the test
        // checks that suppression still keeps it out of the list.
        env.store.setFlag(user, "INBOX", listOf(uid), 4, true)
        vm.syncOnResume("INBOX", "test")
        env.waitFor("sync") { !vm.envelopeListState.value.isLoading }
        env.waitFor { true }
        assertFalse("Dinner on Saturday?" in subjects(vm))
        env.passTime(6000)
        env.waitFor("delete on server") { env.store.message(user, "INBOX", uid) == null }
        env.waitFor("delete done") { DeleteSuppressionStore.getSuppressedMsgUids(user, "INBOX").isEmpty() }
    }

    @Test
    fun moveTakesTheMessageToTheTargetFolder() {
        val vm = loaded()
        val uid = uidOf("Project plan for June")
        // Folder names are full paths: from INBOX to INBOX/Travel.
        vm.moveMessagesInViewModelScope(listOf(uid), env.app, "INBOX", "INBOX/Travel")
        env.waitFor("move") { env.store.message(user, "INBOX", uid) == null }
        env.waitFor("list") { "Project plan for June" !in subjects(vm) }
        assertEquals(
            setOf("Booking confirmation", "Project plan for June"),
            env.store.folder(user, "INBOX/Travel")!!.messages.values.map { it.subject }.toSet(),
        )
    }

    @Test
    fun markAsImportantAndReadReachesTheServerAndTheList() {
        val vm = loaded()
        val uid = uidOf("Dinner on Saturday?")
        vm.onMessageFlagChange(listOf(uid), 4, true, "INBOX")
        vm.onMessageFlagChange(listOf(uid), 2, true, "INBOX")
        // With bit 4 and bit 2 set on a message that had neither, the flags become 4 + 2 = 6.
        env.waitFor("flags on server") { env.store.message(user, "INBOX", uid)!!.flags == 6 }
        env.waitFor("flags in list") { vm.envelopeListState.value.envelopeList.first { it.msguid == uid }.flags == 6 }

        vm.onMessageFlagChange(listOf(uid), 4, false, "INBOX")
        // Clearing bit 4 leaves 6 - 4 = 2.
        env.waitFor("flag cleared") { env.store.message(user, "INBOX", uid)!!.flags == 2 }
    }

    @Test
    fun searchFindsLocallyFirstThenOnTheServer() {
        val vm = loaded()
        vm.onSearchTextChanged("INBOX", "invoice")
        env.waitFor("local search") { vm.envelopeListState.value.isSearching && !vm.envelopeListState.value.isLoading }
        assertEquals(listOf("Your invoice 2025-06"), subjects(vm))

        // Only the body says "seven": no local match, so the server's search answers.
        vm.onSearchTextChanged("INBOX", "seven")
        env.waitFor("server search") { subjects(vm) == listOf("Dinner on Saturday?") }

        vm.clearSearch()
        // Clearing the search brings back all four INBOX messages.
        env.waitFor("back to the folder") { !vm.envelopeListState.value.isSearching && subjects(vm).size == 4 }
    }

    @Test
    fun pagesInOlderMailNearTheEnd() {
        repeat(60) { i ->
            env.store.deliver(user, "INBOX/Travel", NewMessage("Trip $i", StoredAddress("", "t@air.example"), emptyList(), "", date = "Mon, 02 Jun 2025 10:%02d:00 +0300".format(i % 60)))
        }
        val vm = loaded("INBOX/Travel")
        // The first load brings only one page.
        assertEquals(EnvelopeListViewModel.PAGE_SIZE, subjects(vm).size)
        vm.notifyListMostlyAtLatestMessages("INBOX/Travel")
        // 61 = the 60 new trips plus the one seeded Travel message, which is the oldest and so
        // comes last.
        env.waitFor("older page") { subjects(vm).size == 61 }
        assertEquals("Booking confirmation", subjects(vm).last())
    }

    @Test
    fun aFailingServerShowsTheErrorAndKeepsTheStoredList() {
        val vm = loaded()
        // With the server stopped, the forced load must fail.
        env.server.stop()
        vm.triggerEnvelopeLoading("INBOX", forceLoadMore = true)
        env.waitFor("error") { vm.errorState.value.isNotEmpty() && !vm.envelopeListState.value.isLoading }
        // The stored list is still shown, all four messages.
        assertEquals(4, subjects(vm).size)
        vm.clearError()
        assertEquals("", vm.errorState.value)
    }

    @Test
    fun outboxFolderListsWaitingMailAndDeletesIt() {
        // insert returns the outbox row's id, which the outbox folder's list uses as the envelope
        // uid for the delete below.
        val id = runBlocking {
            env.db.outboxDao().insert(
                OutboxModel(
                    account = user, uid = 0, action = "", json = "{}", subject = "Waiting to go", to = "peter@company.example",
                    modifiedDate = 1_700_000_000_000, trys = 0, sendOn = 0, folderId = null, originalUID = 0,
                    attachemntCloudSaved = false, hasUnuploadedAttachment = false, emailFrom = user,
                ),
            )
        }
        val vm = loaded("INBOX/outbox")
        assertEquals(listOf("Waiting to go"), subjects(vm))
        // Deleting in the outbox folder must remove the database row, not a server message.
        runBlocking { vm.onMessagesListActionClick(listOf(id), env.app, SyncAction.ACTION_DELETE, "INBOX/outbox") }
        env.waitFor("outbox emptied") { runBlocking { env.db.outboxDao().getAllOutboxModels() }.isEmpty() && subjects(vm).isEmpty() }
    }

    @Test
    fun switchingAccountShowsTheOtherMailboxAndItsFolders() {
        val vm = loaded()
        val folders = env.folderViewModel()
        env.waitFor("anna's folders") { folders.folderListState.value.folderList.any { it.fullname == "INBOX/Travel" } }
        val anna = AccountManagerSingleton.getActiveAccountOrNull()!!
        // Adding the second account may change the active account, so the first is made active
        // again; only the switch event below should change it.
        val janis = AccountManagerSingleton.addAccount("janis@mail.example", env.server.issueToken("janis@mail.example"), null)
        AccountManagerSingleton.setActiveAccount(anna)

        vm.onTriggerEnvelopeEvents(EnvelopeListEvents.OnSwitchAccount(janis), "INBOX")
        folders.setActiveFolder("INBOX")
        env.waitFor("janis's mail") { subjects(vm) == listOf("Photos from the trip", "Football on Sunday") }
        // The second mailbox has no INBOX/Travel, so the folder list must drop that entry once it
        // reloads.
        env.waitFor("janis's folders") { folders.folderListState.value.folderList.none { it.fullname == "INBOX/Travel" } }
        assertEquals("janis@mail.example", vm.envelopeListState.value.activeAccount?.name)
        // After the switch, the first account is the only one listed as other.
        assertEquals(listOf("anna@mail.example"), vm.envelopeListState.value.otherAccountsList.map { it.name })
    }
}
