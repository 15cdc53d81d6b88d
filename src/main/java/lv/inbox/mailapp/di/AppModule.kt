package lv.inbox.mailapp.di

import android.accounts.AccountManager
import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.network.AuthBus
import lv.inbox.v2.network.AuthEventInterceptor
import lv.inbox.v2.network.ServerRedirectInterceptor
import lv.inbox.v2.network.TokenRefreshAuthenticator

/** What the whole app shares: the HttpClient, android.accounts and the account singleton. */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideHttpClient(authBus: AuthBus): HttpClient = HttpClient(OkHttp) {
        expectSuccess = false
        engine {
            // The redirect runs first, so every later step (and the refresh call) sees the real host.
            addInterceptor(ServerRedirectInterceptor())
            addInterceptor(AuthEventInterceptor(authBus))
            config {
                authenticator(TokenRefreshAuthenticator(AccountManagerSingleton, authBus))
            }
        }
        install(ContentNegotiation) {
            json(Json { ignoreUnknownKeys = true; isLenient = true })
        }
    }

    @Provides
    fun provideAccountManager(@ApplicationContext context: Context): AccountManager = AccountManager.get(context)

    @Provides
    fun provideAccountManagerSingleton(@ApplicationContext context: Context): AccountManagerSingleton =
        AccountManagerSingleton.also { it.init(context) }
}
