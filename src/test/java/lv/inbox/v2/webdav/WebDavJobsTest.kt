/*
 * Runs the Files jobs through a WebDavViewModel built directly by its generated factory from
 * Hilt-injected parts, against a StubServer started for each test. setUp points the app at the
 * server, injects, signs USER in with a token the server issued, and installs a test WorkManager
 * that runs workers synchronously through Hilt's factory. Tests then call view model methods and
 * poll vm.state with waitUntil, which also advances Robolectric's paused main looper. Downloads
 * and uploads go through WorkManager, and their tagged work stays queued until runWork marks its
 * constraints met. Results are checked against the server through the same WebDavClient.
 */
package lv.inbox.v2.webdav

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.hilt.work.HiltWorkerFactory
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import lv.inbox.stub.StubServer
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.settings.SettingsDataStore
import lv.inbox.v2.webdav.data.FileSortType
import lv.inbox.v2.webdav.data.FilesViewMode
import lv.inbox.v2.webdav.data.ThumbResolver
import lv.inbox.v2.webdav.data.UploadStatus
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.network.WebDavClient
import lv.inbox.v2.webdav.network.WebDavException
import lv.inbox.v2.webdav.storage.FileStorage
import lv.inbox.v2.webdav.viewmodel.WebDavViewModel
import lv.inbox.v2.webdav.viewmodel.WebDavViewModel_Factory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Files jobs, through WebDavViewModel (built by its factory from the Hilt graph) against the stand-in server. */
@HiltAndroidTest
@Config(application = HiltTestApplication::class)
@RunWith(RobolectricTestRunner::class)
class WebDavJobsTest {
    @get:Rule
    val hilt = HiltAndroidRule(this)

    @Inject lateinit var client: WebDavClient
    @Inject lateinit var storage: FileStorage
    @Inject lateinit var settings: SettingsDataStore
    @Inject lateinit var thumbResolver: ThumbResolver
    @Inject lateinit var workerFactory: HiltWorkerFactory

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: StubServer
    private lateinit var vm: WebDavViewModel
    private val home = "/$USER/"

    @Before
    fun setUp() {
        // The property has to be set before hilt.inject(), so that anything built during injection
        // that reads mailapp.server already sees this server's URL.
        server = StubServer().installAll().start()
        System.setProperty("mailapp.server", server.url)
        hilt.inject()
        AccountManagerSingleton.init(context)
        AccountManagerSingleton.addAccount(USER, server.issueToken(USER), null)
        // SynchronousExecutor runs each worker on the thread that starts it, and HiltWorkerFactory
        // gives the workers their injected dependencies.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).setWorkerFactory(workerFactory).build(),
        )
        // Built without a ViewModelProvider, so this instance is never stored or cleared by one.
        vm = WebDavViewModel_Factory.newInstance(context, client, thumbResolver, storage, settings)
    }

    @After
    fun tearDown() {
        server.stop()
        // Clearing the property keeps the next test from reaching a stopped server.
        System.clearProperty("mailapp.server")
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        // The 15-second deadline fails the test with the current state in its message, so a stuck
        // wait shows what the view model holds.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; state ${vm.state.value}" }
            // The main looper's clock moves only when told: the view model's debounce and delays need it.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            // The short sleep gives background threads time to move on between looper turns.
            Thread.sleep(10)
        }
    }

    private fun names() = vm.state.value.items.map { it.filename }

    /**
     * first throws NoSuchElementException when no entry has that name, which fails the test at the
     * lookup itself.
     */
    private fun item(name: String) = vm.state.value.items.first { it.filename == name }

    private fun openHome() {
        vm.refresh()
        // Waiting on the path alone could pass on the initial state, so the check also requires
        // items and a finished load.
        waitUntil("home listing") { vm.state.value.currentFolder.path == home && vm.state.value.items.isNotEmpty() && !vm.state.value.isLoading }
    }

    /** Lets WorkManager start every queued work of [tag] (its network constraint), then waits for it to end. */
    private fun runWork(tag: String) {
        val wm = WorkManager.getInstance(context)
        // getTestDriver is non-null only after initializeTestWorkManager in setUp.
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // The work is enqueued asynchronously, so the wait first lets the tag appear, then frees
        // every matching work at once.
        waitUntil("work $tag") { wm.getWorkInfosByTag(tag).get().isNotEmpty() }
        wm.getWorkInfosByTag(tag).get().forEach { driver.setAllConstraintsMet(it.id) }
        waitUntil("work $tag finished") { wm.getWorkInfosByTag(tag).get().all { it.state.isFinished } }
    }

    private fun remoteText(path: String): String = runBlocking { client.downloadFile(path).file.readText() }

    @Test
    fun listsHomeOpensSubfolderGoesBackAndRefreshes() {
        openHome()
        // Folders come before files, each group sorted by name.
        assertEquals(listOf("Documents", "Photos", "notes.txt"), names())
        assertEquals(USER, vm.state.value.username)

        vm.openFolder(item("Documents"))
        waitUntil("Documents") { vm.state.value.currentFolder.path == "${home}Documents/" && !vm.state.value.isLoading }
        assertEquals(listOf("Projects", "report.txt"), names())

        vm.openParent()
        waitUntil("back home") { vm.state.value.currentFolder.path == home && "notes.txt" in names() }

        vm.openFolder(item("Photos"))
        // The thumbnail has loaded when the cached file for meadow.png exists with the expected
        // length.
        waitUntil("Photos thumbnail") { vm.state.value.thumbs["${home}Photos/meadow.png"]?.file?.length() == 74L }
        vm.openParent()
        waitUntil("home again") { vm.state.value.currentFolder.path == home }

        // The folder is created through the client, behind the view model's back, so only refresh
        // can bring it into the list.
        runBlocking { client.createFolder("${home}Later/") }
        vm.refresh()
        waitUntil("refreshed") { "Later" in names() }
    }

    @Test
    fun viewModeIsStoredAndSortOrdersFoldersFirst() {
        openHome()
        vm.setViewMode(FilesViewMode.GRID)
        // The mode is stored as the enum's name in settings.webdavViewMode, and the state takes it
        // on at once.
        waitUntil("saved") { settings.webdavViewMode.value == "GRID" }
        assertEquals(FilesViewMode.GRID, vm.state.value.viewMode)

        vm.setSortType(FileSortType.NAME_DESC)
        // NAME_DESC reverses the folder order (Photos before Documents) yet still puts folders
        // ahead of the file.
        assertEquals(listOf("Photos", "Documents", "notes.txt"), names())
        vm.setSortType(FileSortType.TYPE)
        assertEquals("notes.txt", names().last())
    }

    @Test
    fun searchFindsLocalItemsThenServerMatchesBelow() {
        openHome()
        // plan.txt lies two levels down, in Documents/Projects, so only the server search can find
        // it.
        vm.updateSearch("plan")
        waitUntil("server search") { vm.state.value.searchResults.any { it.path == "${home}Documents/Projects/plan.txt" } }
        assertFalse(vm.state.value.isSearchingServer)

        vm.updateSearch("note")
        // notes.txt is in the loaded home listing, so the local search alone gives exactly this
        // one result.
        waitUntil("local search") { vm.state.value.searchResults.map { it.filename } == listOf("notes.txt") }
    }

    @Test
    fun downloadStoresTheFileAndMarksItLocal() {
        openHome()
        var finished: Boolean? = null
        vm.download(item("notes.txt")) { finished = it }
        // The work tag is download_ followed by the file name, and the callback gets true only
        // after the work has run.
        runWork("download_notes.txt")
        waitUntil("download done") { finished != null }
        assertEquals(true, finished)
        assertEquals(true, vm.state.value.localFiles["${home}notes.txt"])
        assertTrue(storage.get("${home}notes.txt")!!.file.readText().startsWith("Shopping"))
        // The progress entry is removed once the download ends.
        assertTrue(vm.state.value.downloadProgress.isEmpty())
    }

    @Test
    fun cancelledDownloadLeavesNoLocalFile() {
        openHome()
        var finished: Boolean? = null
        vm.download(item("notes.txt")) { finished = it }
        // The cancel comes before runWork, so the download never starts, the callback gets false,
        // and nothing is stored.
        vm.cancelDownload("${home}notes.txt")
        waitUntil("cancelled") { finished == false }
        assertNull(storage.get("${home}notes.txt"))
    }

    @Test
    fun uploadPutsTheFileAndAnExistingOneWaitsForOverwrite() {
        openHome()
        val file = File(context.cacheDir, "hello.txt").apply { writeText("hello") }
        vm.uploadFile(file, "text/plain")
        runWork("upload")
        waitUntil("upload row gone") { vm.state.value.uploadStates.isEmpty() }
        assertEquals("hello", remoteText("${home}hello.txt"))

        file.writeText("hello again")
        // This time no runWork is needed for the conflict row to appear: the existing hello.txt on
        // the server turns the upload into a FAILED row with FILE_ALREADY_EXISTS.
        vm.uploadFile(file, "text/plain")
        waitUntil("conflict row") { vm.state.value.uploadStates.isNotEmpty() }
        val conflict = vm.state.value.uploadStates.single()
        assertEquals(UploadStatus.FAILED, conflict.status)
        assertEquals("FILE_ALREADY_EXISTS", conflict.error)

        // overwriteFile queues the upload again under the upload tag, and the row leaves once it
        // succeeds.
        vm.overwriteFile(conflict)
        runWork("upload")
        waitUntil("overwritten") { vm.state.value.uploadStates.isEmpty() }
        assertEquals("hello again", remoteText("${home}hello.txt"))
    }

    @Test
    fun cancelAllDropsQueuedUploadsAndClearCompletedKeepsTheRest() {
        openHome()
        val a = File(context.cacheDir, "a.txt").apply { writeText("a") }
        val b = File(context.cacheDir, "b.txt").apply { writeText("b") }
        vm.uploadFile(a, "text/plain")
        vm.uploadFile(b, "text/plain")
        // Neither work's constraints are met, so both uploads stay queued with a row each.
        waitUntil("two queued") { vm.state.value.uploadStates.size == 2 }
        vm.cancelUpload(vm.state.value.uploadStates.first().id)
        // cancelUpload removes the row at once, without waiting on WorkManager.
        assertEquals(1, vm.state.value.uploadStates.size)
        vm.cancelAllUploads()
        assertTrue(vm.state.value.uploadStates.isEmpty())
        // Both files are checked, so a cancelled upload that still reached the server fails the
        // test.
        assertFalse(runBlocking { client.checkFileExists("${home}a.txt") || client.checkFileExists("${home}b.txt") })

        vm.uploadFile(File(context.cacheDir, "notes.txt").apply { writeText("x") }, "text/plain")
        waitUntil("conflict") { vm.state.value.uploadStates.isNotEmpty() }
        vm.clearCompletedUploads()
        // The conflict row is FAILED and survives clearCompletedUploads, which leaves the row
        // count at 1.
        assertEquals(1, vm.state.value.uploadStates.size)
    }

    @Test
    fun createRenameMoveAndDelete() {
        openHome()
        vm.showCreateFolderDialog()
        // The surrounding spaces are trimmed, and the dialog flag is cleared once the folder
        // exists.
        vm.createFolder(" Trips ")
        waitUntil("created") { "Trips" in names() && !vm.state.value.showCreateFolderDialog }

        vm.renameFile(item("notes.txt"), "shopping.txt")
        waitUntil("renamed file") { "shopping.txt" in names() && "notes.txt" !in names() }
        vm.renameFolder(item("Trips"), "Travel")
        waitUntil("renamed folder") { "Travel" in names() }

        var moved: Boolean? = null
        vm.moveFile(item("shopping.txt"), item("Travel")) { moved = it }
        waitUntil("file moved") { moved != null }
        assertTrue(runBlocking { client.checkFileExists("${home}Travel/shopping.txt") })

        moved = null
        // Moving a folder carries its contents with it, which the check of
        // Travel/Photos/meadow.png below confirms.
        vm.moveFile(item("Photos"), item("Travel")) { moved = it }
        waitUntil("folder moved") { moved == true && "Photos" !in names() }
        assertTrue(runBlocking { client.checkFileExists("${home}Travel/Photos/meadow.png") })

        vm.delete(item("Travel"))
        waitUntil("deleted") { "Travel" !in names() }
        // Deleting Travel removes its moved contents along with it.
        assertFalse(runBlocking { client.checkFileExists("${home}Travel/") })
    }

    @Test
    fun shareCopyLinkAndStopSharing() {
        openHome()
        vm.copyLink(item("notes.txt"))
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // copyLink creates a share on the server, puts its URL on the clipboard and marks the item
        // shared.
        waitUntil("link copied") { clipboard.primaryClip?.getItemAt(0)?.text?.startsWith("https://share.provider.example/s/") == true }
        waitUntil("shown shared") { item("notes.txt").isShared }

        vm.stopShare(item("notes.txt"))
        waitUntil("unshared") { !item("notes.txt").isShared }
        // The refresh reloads the listing from the server, so the next check proves the server
        // dropped the share and not just the local state.
        vm.refresh()
        waitUntil("server agrees") { !vm.state.value.isLoading }
        assertFalse(item("notes.txt").isShared)

        vm.shareFileLink(item("Documents"))
        // shareFileLink on a folder creates a share and starts an activity, which Robolectric
        // records instead of launching.
        waitUntil("chooser") { shadowOf(context as android.app.Application).nextStartedActivity != null }
        assertTrue(item("Documents").isShared)
    }

    @Test
    fun sendViaEmailAttachesSmallFilesAndLinksFolders() {
        openHome()
        val requests = mutableListOf<WebDavViewModel.ComposeRequest>()
        // The collector is started before the first request so that no emission is missed.
        val job = kotlinx.coroutines.GlobalScope.launchCollect(vm, requests)
        vm.sendViaEmail(item("notes.txt"))
        waitUntil("attachment") { requests.isNotEmpty() }
        // A small file becomes an Attachment that points at a local file: URI.
        val attachment = requests.removeAt(0) as WebDavViewModel.ComposeRequest.Attachment
        assertTrue(attachment.fileUri.startsWith("file:") && attachment.fileUri.endsWith("notes.txt"))

        vm.sendViaEmail(item("Documents"))
        waitUntil("link") { requests.isNotEmpty() }
        // A folder becomes a share Link carrying the folder's name, with sizeExceeded false.
        val link = requests.single() as WebDavViewModel.ComposeRequest.Link
        assertEquals("Documents", link.name)
        assertFalse(link.sizeExceeded)
        assertTrue(link.url.startsWith("https://share.provider.example/s/"))
        job.cancel()
    }

    @Test
    fun cloudPickerListsFolderAndTurnsFilesIntoLinks() {
        // A root item whose path is / lists the same three entries as the home folder.
        val root = WebDavItem("", true, "/", null, null, kotlinx.datetime.Clock.System.now(), null, null, null)
        val contents = runBlocking { vm.getFolderContents(root) }
        assertEquals(setOf("Documents", "Photos", "notes.txt"), contents.map { it.filename }.toSet())
        val link = runBlocking { vm.prepareFileForCompose(contents.first { it.filename == "notes.txt" }) }
        assertTrue((link as WebDavViewModel.ComposeRequest.Link).url.startsWith("https://share.provider.example/s/"))
        // A folder gives null, because prepareFileForCompose turns only files into links.
        assertNull(runBlocking { vm.prepareFileForCompose(contents.first { it.isDirectory }) })
    }

    @Test
    fun errorsOfTheServerBecomeMessages() {
        openHome()
        runBlocking {
            try {
                // The destination report.txt already exists, and the server refuses this move with
                // HTTP 412.
                client.moveFile("${home}notes.txt", "${home}Documents/report.txt", false)
                error("expected a refusal")
            } catch (e: WebDavException.Http) {
                assertEquals(412, e.code)
            }
            // A missing file's error page is no download.
            try {
                client.downloadFile("${home}gone.txt")
                error("expected a refusal")
            } catch (e: WebDavException.Http) {
                assertEquals(404, e.code)
            }
        }
        vm.delete(WebDavItem("gone.txt", false, "${home}gone.txt", 1, "text/plain", kotlinx.datetime.Clock.System.now(), null, null, null))
        waitUntil("error shown") { vm.state.value.errorMessage != null }
        // A 404 from the server becomes this fixed message in errorMessage.
        assertEquals("Unexpected server answer (HTTP 404)", vm.state.value.errorMessage)

        // Adding the account again with a token the server never issued makes the next listing
        // fail authentication.
        AccountManagerSingleton.addAccount(USER, "expired", null)
        vm.refresh()
        waitUntil("auth error") { vm.state.value.errorMessage == "Authentication failed" }
    }

    companion object {
        const val USER = "anna@mail.example"
    }
}

private fun kotlinx.coroutines.CoroutineScope.launchCollect(
    vm: WebDavViewModel,
    into: MutableList<WebDavViewModel.ComposeRequest>,
) = launch(kotlinx.coroutines.Dispatchers.Unconfined) { vm.composeRequests.collect { into += it } }
