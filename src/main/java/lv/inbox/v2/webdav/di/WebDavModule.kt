/*
 * Hilt singleton bindings for the WebDAV layer: one FileStorage on the application context, one
 * WebDavAuth on the default server, and one WebDavClient built from the shared HttpClient with
 * those two. Every screen therefore shares the same local copies and sign-in.
 */
package lv.inbox.v2.webdav.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import io.ktor.client.HttpClient
import javax.inject.Singleton
import lv.inbox.v2.webdav.auth.WebDavAuth
import lv.inbox.v2.webdav.network.WebDavClient
import lv.inbox.v2.webdav.storage.FileStorage

@Module
@InstallIn(SingletonComponent::class)
object WebDavModule {
    @Provides
    @Singleton
    fun provideFileStorage(@ApplicationContext context: Context): FileStorage = FileStorage(context)

    @Provides
    @Singleton
    fun provideWebDavAuth(): WebDavAuth = WebDavAuth()

    @Provides
    @Singleton
    fun provideWebDavClient(httpClient: HttpClient, storage: FileStorage, auth: WebDavAuth): WebDavClient =
        WebDavClient(httpClient, storage, auth)
}
