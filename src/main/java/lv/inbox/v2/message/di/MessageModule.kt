/*
 * Tells Hilt how to build the message data layer as app-wide singletons. One MessageService wraps
 * the shared HttpClient and account manager. One MessageRepository gets that service, a messages
 * folder under the cache, and the outbox and folder DAOs.
 */
package lv.inbox.v2.message.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import io.ktor.client.HttpClient
import java.io.File
import javax.inject.Singleton
import lv.inbox.v2.folderlist.datasource.local.FolderDao
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.message.datasource.local.MessageRepository
import lv.inbox.v2.message.datasource.server.MessageService
import lv.inbox.v2.outbox.data.OutboxDao

@Module
@InstallIn(SingletonComponent::class)
object MessageModule {

    /**
     * Singleton scope means every injection point shares this one service instance.
     */
    @Provides
    @Singleton
    fun provideMessageService(
        httpClient: HttpClient,
        accountManagerSingleton: AccountManagerSingleton,
    ): MessageService = MessageService(httpClient, accountManagerSingleton)

    /** The message cache files live in their own folder under the app's cache. */
    @Provides
    @Singleton
    fun provideMessageRepository(
        messageService: MessageService,
        @ApplicationContext context: Context,
        outboxDao: OutboxDao,
        folderDao: FolderDao,
    ): MessageRepository = MessageRepository(
        messageService,
        File(context.cacheDir, "messages").apply { mkdirs() },
        outboxDao,
        folderDao,
    )
}
