/*
 * Checks FolderViewModel against MailTestEnv's mail store. It covers listing folders with their
 * unseen and recent counts, and creating, renaming, deleting and purging folders. It also checks
 * that a refused delete shows the server's error, that notifications can be toggled and the recent
 * count cleared, and that LabelsViewModel loads labels. Each folder test first waits for
 * INBOX/Travel to appear in the list, then polls with waitFor until the server store or the view
 * model's state shows the change.
 */
package lv.inbox.v2.folderlist

import lv.inbox.v2.folderlist.data.FolderViewModel
import lv.inbox.v2.labels.data.server.LabelsViewModel
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.messagelist.MailTestEnv
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The folder list and the folder actions through FolderViewModel against the stand-in mailbox. */
@RunWith(RobolectricTestRunner::class)
class FolderJobsTest {
    /**
     * JUnit creates a new instance per test, so each test gets its own environment, closed in
     * tearDown.
     */
    private val env = MailTestEnv()
    private val user = env.user

    @After
    fun tearDown() = env.close()

    /**
     * Full folder names are collected as a set, so their order does not matter.
     */
    private fun names(vm: FolderViewModel) = vm.folderListState.value.folderList.map { it.fullname }.toSet()

    private fun loaded(): FolderViewModel {
        val vm = env.folderViewModel()
        // INBOX/Travel appearing is taken as the folder list having loaded.
        env.waitFor("folders") { "INBOX/Travel" in names(vm) }
        return vm
    }

    @Test
    fun listsTheFoldersWithTheirCountsAndChoosesOne() {
        val vm = loaded()
        assertEquals(setOf("INBOX", "INBOX/Sent", "INBOX/draft", "INBOX/spam", "INBOX/trash", "INBOX/Travel"), names(vm))
        val inbox = vm.folderListState.value.folderList.first { it.fullname == "INBOX" }
        assertEquals(2L, inbox.unseen)
        assertEquals(2L, inbox.recent)
        // The per-account recent counts arrive separately from the folder list, so they are waited
        // for.
        env.waitFor("recents") { vm.folderListState.value.foldersRecents.any { it.account == user && it.recent == 3L } }

        vm.setActiveFolder("INBOX/Travel")
        assertEquals("INBOX/Travel", vm.activeFolder.value)
    }

    @Test
    fun createRenameDeleteAndPurgeReachTheServer() {
        val vm = loaded()
        // The new folder is created under INBOX/.
        vm.createFolder("Bills")
        env.waitFor("created") { "INBOX/Bills" in names(vm) }

        // Rename takes the full old name and the new short name.
        vm.renameFolder("INBOX/Bills", "Receipts")
        env.waitFor("renamed") { "INBOX/Receipts" in names(vm) && "INBOX/Bills" !in names(vm) }
        assertTrue(env.store.folder(user, "INBOX/Receipts") != null)

        vm.deleteFolder("INBOX/Receipts")
        env.waitFor("deleted") { "INBOX/Receipts" !in names(vm) }
        assertNull(env.store.folder(user, "INBOX/Receipts"))

        vm.purgeFolder("INBOX/spam")
        // Purging empties the folder's messages; the folder itself stays.
        env.waitFor("purged") { env.store.folder(user, "INBOX/spam")!!.messages.isEmpty() }
    }

    @Test
    fun aRefusedActionShowsTheServersError() {
        val vm = loaded()
        vm.deleteFolder("INBOX")
        // Deleting INBOX is refused. The error text carries the 403 status, and the folder remains
        // on the server.
        env.waitFor("error") { vm.folderListState.value.error.contains("403") }
        assertTrue(env.store.folder(user, "INBOX") != null)
    }

    @Test
    fun notificationsAndRecentCountReachTheServer() {
        val vm = loaded()
        vm.turnOffNotification("INBOX/Travel")
        // Turning notifications off puts the folder into one of the mailbox's push blacklist
        // entries; turning them on removes it from all of them.
        env.waitFor("blacklisted") { env.store.mailbox(user).pushBlacklist.values.any { "INBOX/Travel" in it } }
        vm.turnOnNotification("INBOX/Travel")
        env.waitFor("allowed") { env.store.mailbox(user).pushBlacklist.values.none { "INBOX/Travel" in it } }

        vm.clearRecentForFolder("INBOX")
        env.waitFor("recent cleared") { env.store.folder(user, "INBOX")!!.recent == 0L }
        // Both the server's recent count and the locally held one drop to zero.
        env.waitFor("recent cleared locally") { vm.folderListState.value.folderList.first { it.fullname == "INBOX" }.recent == 0L }
    }

    @Test
    fun labelsComeFromTheServer() {
        // The labels load without any explicit call after construction, over the environment's
        // HTTP client.
        val vm = LabelsViewModel(env.http, AccountManagerSingleton)
        env.waitFor("labels") { vm.labelsListState.value.labelList.isNotEmpty() }
        assertEquals(listOf("Work", "Family"), vm.labelsListState.value.labelList.map { it.name })
        // clearLabels empties the list at once, with no waiting.
        vm.clearLabels()
        assertTrue(vm.labelsListState.value.labelList.isEmpty())
    }
}
