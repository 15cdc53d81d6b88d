/*
 * Builds the message stack the way the app's modules join it: a started StubServer with installAll
 * applied, an in-memory Room database, a freshly emptied messages cache directory, and one
 * MessageRepository that every view model from viewModel shares. The init block points HTTP
 * traffic at the server through a system property and signs the user in with a token issued by the
 * server; close removes the property and shuts down both the database and the server. Tests call
 * waitFor to pump the main looper while giving IO threads time, until a condition holds.
 */
package lv.inbox.v2.message

import android.app.Application
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.File
import lv.inbox.mailapp.di.AppModule
import lv.inbox.stub.StubServer
import lv.inbox.stub.mailStore
import lv.inbox.v2.db.AppDatabase
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.message.data.MessageViewModel
import lv.inbox.v2.message.datasource.local.MessageRepository
import lv.inbox.v2.message.datasource.server.MessageService
import lv.inbox.v2.network.AuthBus
import lv.inbox.v2.network.ServerRedirectInterceptor
import org.robolectric.Shadows.shadowOf

/**
 * MessageViewModel over MessageInteractor, MessageRepository and MessageService as the app's
 * modules join them, against the stand-in server, with the seed user [user] signed in.
 */
class MessageTestEnv(val user: String = "anna@mail.example") : AutoCloseable {
    val app: Application = ApplicationProvider.getApplicationContext()
    val server = StubServer().installAll().start()
    val store = server.mailStore
    /**
     * Main-thread queries are allowed because Robolectric tests and the view model's
     * main-dispatcher work run on the main thread.
     */
    private val db: AppDatabase = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()
    /**
     * Deleted and recreated on construction, so cache files from earlier tests never answer a
     * request.
     */
    val cacheDir = File(app.cacheDir, "messages").apply { deleteRecursively(); mkdirs() }
    /**
     * Property initializers and the init block run top to bottom, so the redirect property is set
     * after the repository is built but before any request is made.
     */
    private val repository = MessageRepository(
        MessageService(AppModule.provideHttpClient(AuthBus()), AccountManagerSingleton), cacheDir, db.outboxDao(), db.folderDao(),
    )

    init {
        // Cleared again in close, so no other test inherits the redirect.
        System.setProperty(ServerRedirectInterceptor.PROPERTY, server.url)
        AccountManagerSingleton.init(app)
        AccountManagerSingleton.addAccount(user, server.issueToken(user), null)
    }

    /**
     * Each call gives a new view model with empty state, but all of them share the same repository
     * and cache directory.
     */
    fun viewModel() = MessageViewModel(MessageInteractor(repository, AccountManagerSingleton))

    /** The uid of the seed message with [subject] in [folder]. */
    fun uid(folder: String, subject: String): Long =
        store.folder(user, folder)!!.messages.values.first { it.subject == subject }.uid

    /** Lets the view model's coroutines (main thread and IO) run until [done] holds. */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        // A ten-second deadline measured from the first check.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Runs the queued main-thread work each round; IO work moves forward on its own
            // threads during the 20 ms sleep.
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    override fun close() {
        db.close()
        server.stop()
        System.clearProperty(ServerRedirectInterceptor.PROPERTY)
    }
}
