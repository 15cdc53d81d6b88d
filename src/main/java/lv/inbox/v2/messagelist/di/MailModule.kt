/*
 * Hilt bindings that build the envelope and folder repositories and interactors as
 * application-wide singletons from their injected DAOs, HTTP client and account manager. Because
 * both interactors receive the same repository instance, state held in a repository is shared by
 * everything that injects them.
 */
package lv.inbox.v2.messagelist.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import io.ktor.client.HttpClient
import javax.inject.Singleton
import lv.inbox.v2.folderlist.data.FolderInteractor
import lv.inbox.v2.folderlist.datasource.local.FolderDao
import lv.inbox.v2.folderlist.datasource.local.FolderRepository
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.messagelist.EnvelopeInteractor
import lv.inbox.v2.messagelist.datasource.local.EnvelopeDao
import lv.inbox.v2.messagelist.datasource.local.EnvelopeRepository
import lv.inbox.v2.messagelist.datasource.local.FolderStateDao
import lv.inbox.v2.messagelist.datasource.local.MsgUIDSetDao
import lv.inbox.v2.messagelist.datasource.server.EnvelopeService
import lv.inbox.v2.outbox.data.OutboxDao
import lv.inbox.v2.sync.envelopes.EnvelopSyncHelperDao

/** The mail list's repositories and interactors, which have plain constructors. */
@Module
@InstallIn(SingletonComponent::class)
object MailModule {
    /**
     * One instance per application component; every consumer shares it.
     */
    @Provides
    @Singleton
    fun provideEnvelopeRepository(
        envelopeDao: EnvelopeDao,
        outboxDao: OutboxDao,
        envelopeService: EnvelopeService,
        msgUIDSetDao: MsgUIDSetDao,
        folderStateDao: FolderStateDao,
        envelopSyncHelperDao: EnvelopSyncHelperDao,
    ): EnvelopeRepository = EnvelopeRepository(envelopeDao, outboxDao, envelopeService, msgUIDSetDao, folderStateDao, envelopSyncHelperDao)

    /**
     * Besides the repository, the interactor gets the service and two DAOs directly, so it can
     * call the server and tables without going through the repository.
     */
    @Provides
    @Singleton
    fun provideEnvelopeInteractor(
        envelopeRepository: EnvelopeRepository,
        envelopeService: EnvelopeService,
        msgUIDSetDao: MsgUIDSetDao,
        envelopSyncHelperDao: EnvelopSyncHelperDao,
    ): EnvelopeInteractor = EnvelopeInteractor(envelopeRepository, envelopeService, msgUIDSetDao, envelopSyncHelperDao)

    /**
     * The application context, not an activity, is injected, so this singleton holds no activity.
     */
    @Provides
    @Singleton
    fun provideFolderRepository(
        @ApplicationContext context: Context,
        httpClient: HttpClient,
        folderDao: FolderDao,
        accountManagerSingleton: AccountManagerSingleton,
    ): FolderRepository = FolderRepository(context, httpClient, folderDao, accountManagerSingleton)

    /**
     * Built on the singleton FolderRepository above together with the account manager.
     */
    @Provides
    @Singleton
    fun provideFolderInteractor(
        folderRepository: FolderRepository,
        accountManagerSingleton: AccountManagerSingleton,
    ): FolderInteractor = FolderInteractor(folderRepository, accountManagerSingleton)
}
