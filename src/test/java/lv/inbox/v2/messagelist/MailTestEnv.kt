/*
 * Builds the mail list's data layer by hand for tests that need its view models without the UI: a
 * local server, an in-memory Room database, the app's HTTP client, and the service, repository and
 * interactor wired on top of them. Properties initialise top to bottom, so the server is started
 * before its mail store is read; init runs after them, pointing ServerRedirectInterceptor at the
 * server URL and registering user with a token that server issued. Each factory call makes a fresh
 * view model sharing this environment's database and server, and close must be called so the
 * redirect property does not leak into later tests.
 */
package lv.inbox.v2.messagelist

import android.app.Application
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import lv.inbox.mailapp.di.AppModule
import lv.inbox.stub.StubServer
import lv.inbox.stub.mailStore
import lv.inbox.v2.db.AppDatabase
import lv.inbox.v2.folderlist.data.FolderInteractor
import lv.inbox.v2.folderlist.data.FolderUiBridge
import lv.inbox.v2.folderlist.data.FolderViewModel
import lv.inbox.v2.folderlist.datasource.local.FolderRepository
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.messagelist.datasource.local.EnvelopeRepository
import lv.inbox.v2.messagelist.datasource.server.EnvelopeService
import lv.inbox.v2.network.AuthBus
import lv.inbox.v2.network.ServerRedirectInterceptor
import org.robolectric.Shadows.shadowOf

/** The mail list's view models joined as MailModule joins them, against the stand-in server, with [user] signed in. */
class MailTestEnv(val user: String = "anna@mail.example") : AutoCloseable {
    val app: Application = ApplicationProvider.getApplicationContext()
    val server = StubServer().installAll().start()
    val store = server.mailStore
    /**
     * allowMainThreadQueries lets DAO calls run on the Robolectric main thread that waitFor idles.
     */
    val db: AppDatabase = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()
    val http = AppModule.provideHttpClient(AuthBus())
    val service = EnvelopeService(http, AccountManagerSingleton)
    val repository = EnvelopeRepository(db.envelopeDao(), db.outboxDao(), service, db.msgUIDSetDao(), db.folderStateDao(), db.envelopSyncHelperDao())
    val interactor = EnvelopeInteractor(repository, service, db.msgUIDSetDao(), db.envelopSyncHelperDao())
    val folderRepository = FolderRepository(app, http, db.folderDao(), AccountManagerSingleton)

    init {
        System.setProperty(ServerRedirectInterceptor.PROPERTY, server.url)
        AccountManagerSingleton.init(app)
        // Only an access token is given; the refresh token is null.
        AccountManagerSingleton.addAccount(user, server.issueToken(user), null)
    }

    fun envelopeViewModel() = EnvelopeListViewModel(interactor, AccountManagerSingleton)

    fun folderViewModel() = FolderViewModel(FolderInteractor(folderRepository, AccountManagerSingleton), FolderUiBridge(), AccountManagerSingleton)

    /** Lets the coroutines run until [done] holds. */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Moves the main looper's clock on (the undo window). */
    fun passTime(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Undoes the setup in reverse: database, server, then the redirect property set in init.
     */
    override fun close() {
        db.close()
        server.stop()
        System.clearProperty(ServerRedirectInterceptor.PROPERTY)
    }
}
