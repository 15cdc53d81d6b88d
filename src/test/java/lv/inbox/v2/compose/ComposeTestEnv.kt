/*
 * Builds the compose view model and the outbox worker from the app's own classes, against a
 * StubServer started per instance and an in-memory Room database, with one user signed in. Order
 * matters: the server is started when the properties are initialised, before init sets its URL as
 * the redirect property. The test WorkManager is set up with this instance's worker factory before
 * any work is queued. Tests call viewModel(), drive it, then call runQueuedSendWork or waitFor.
 * close() must run after each test.
 */
package lv.inbox.v2.compose

import android.accounts.AccountManager
import android.app.Application
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import kotlinx.coroutines.runBlocking
import lv.inbox.mailapp.dal.contact.ContactDataSource
import lv.inbox.mailapp.di.AppModule
import lv.inbox.mailapp.sync.contacts.LocalAddressBook
import lv.inbox.mailapp.util.AppConf
import lv.inbox.stub.StubServer
import lv.inbox.v2.compose.api.ActiveAccountAliasSignatureService
import lv.inbox.v2.compose.api.AliasSignatureApiServiceImpl
import lv.inbox.v2.compose.data.ComposeViewModel
import lv.inbox.v2.compose.data.ContactsProvider
import lv.inbox.v2.db.AppDatabase
import lv.inbox.v2.folderlist.data.FolderUiBridge
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.message.MessageInteractor
import lv.inbox.v2.message.datasource.local.MessageRepository
import lv.inbox.v2.message.datasource.server.MessageService
import lv.inbox.v2.network.AuthBus
import lv.inbox.v2.network.ServerRedirectInterceptor
import lv.inbox.v2.rest.ServiceBuilder
import lv.inbox.v2.settings.SettingsDataStore
import lv.inbox.v2.worker.SyncDataWorker
import org.robolectric.Shadows.shadowOf

/**
 * The compose view model and the send worker joined as the app's modules join them, against the
 * stand-in server, with the seed user [user] signed in.
 */
class ComposeTestEnv(val user: String = "anna@mail.example") : AutoCloseable {
    val app: Application = ApplicationProvider.getApplicationContext()
    val server = StubServer().installAll().start()
    /**
     * allowMainThreadQueries lets tests read the outbox directly on the test thread.
     */
    val db: AppDatabase = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()
    val settings = SettingsDataStore(app)
    /**
     * One HTTP client is shared by the message service and the alias and signature service built
     * in viewModel().
     */
    val http = AppModule.provideHttpClient(AuthBus())
    val messageService = MessageService(http, AccountManagerSingleton)
    /**
     * Message files are kept under cacheDir/messages, which is created here.
     */
    val repository = MessageRepository(messageService, File(app.cacheDir, "messages").apply { mkdirs() }, db.outboxDao(), db.folderDao())

    /**
     * Whatever worker class name WorkManager asks for, this factory returns a SyncDataWorker bound
     * to this environment's repository.
     */
    val workerFactory = object : WorkerFactory() {
        override fun createWorker(context: android.content.Context, name: String, params: WorkerParameters) =
            SyncDataWorker(context, params, repository)
    }

    init {
        // With the synchronous executor, released work runs on the thread that meets its
        // constraints.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).setWorkerFactory(workerFactory).build()
        )
        // Requests are sent to the test server through ServerRedirectInterceptor's system
        // property; close() clears it.
        System.setProperty(ServerRedirectInterceptor.PROPERTY, server.url)
        AccountManagerSingleton.init(app)
        // Registers the user with a token the server issued for that user.
        AccountManagerSingleton.addAccount(user, server.issueToken(user), null)
    }

    /**
     * Each call builds a new view model over the same database and services. The settings argument
     * lets a test pass a store created after it changed preferences.
     */
    fun viewModel(settings: SettingsDataStore = this.settings) = ComposeViewModel(
        ActiveAccountAliasSignatureService(
            AliasSignatureApiServiceImpl(ServiceBuilder.Factory(http), AppConf(app), AccountManager.get(app)),
            AccountManagerSingleton,
        ),
        ContactsProvider(app),
        AccountManagerSingleton,
        MessageInteractor(repository, AccountManagerSingleton),
        ContactDataSource.Factory(app),
        LocalAddressBook.Factory(app),
        FolderUiBridge(),
        settings,
        db.localSentContactDao(),
    )

    /** Runs the outbox send worker once, as WorkManager would. */
    fun runSendWorker(): ListenableWorker.Result = runBlocking {
        // Builds the worker directly, without WorkManager's queue or constraints, and runs doWork
        // with the message-action input flag set.
        TestListenableWorkerBuilder<SyncDataWorker>(app)
            .setInputData(androidx.work.workDataOf(SyncDataWorker.MESSAGE_ACTION to true))
            .setWorkerFactory(workerFactory)
            .build().doWork()
    }

    /** Runs the queued unique send work ("OutboxSendWork") through WorkManager once the network is there. */
    fun runQueuedSendWork(): WorkInfo {
        val workManager = WorkManager.getInstance(app)
        // Fails unless exactly one unique work named OutboxSendWork is queued.
        val id = workManager.getWorkInfosForUniqueWork("OutboxSendWork").get().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        var info = workManager.getWorkInfoById(id).get()!!
        // Re-reads the work info on every poll until its state is finished (succeeded, failed or
        // cancelled), then returns the last one read.
        waitFor("send work") { info = workManager.getWorkInfoById(id).get()!!; info.state.isFinished }
        return info
    }

    /** Lets the view model's coroutines (main thread and IO) run until [done] holds. */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        // Polls every 20 ms, idling the main looper between checks, and throws after 10 seconds.
        // Thread.sleep blocks the thread, so coroutines confined to the calling thread cannot run
        // meanwhile.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** [waitFor] for a test inside runBlocking: lets that test's own coroutines run as well. */
    suspend fun awaitCondition(what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            // delay suspends instead of blocking, so other coroutines of the same runBlocking run
            // between polls.
            kotlinx.coroutines.delay(20)
        }
    }

    override fun close() {
        // Closes the database, stops the server, then clears the redirect property.
        db.close()
        server.stop()
        System.clearProperty(ServerRedirectInterceptor.PROPERTY)
    }
}
