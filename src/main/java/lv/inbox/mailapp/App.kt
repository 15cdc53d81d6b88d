package lv.inbox.mailapp

import android.app.Application
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import lv.inbox.v2.login.AccountManagerSingleton

@HiltAndroidApp(Application::class)
class App : Hilt_App(), Configuration.Provider {
    @Inject lateinit var workerFactory: HiltWorkerFactory

    /** Injected at start so that AppModule hands it the app's context before any screen uses it. */
    @Inject lateinit var accountManagerSingleton: AccountManagerSingleton

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(workerFactory).build()
}
