/*
 * Hilt bindings for the compose feature: AliasSignatureService resolves to the active-account
 * implementation, and OutboxDao comes from the shared AppDatabase. Neither binding is scoped, so
 * each injection calls db.outboxDao() again.
 */
package lv.inbox.v2.compose.di

import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import lv.inbox.v2.compose.api.ActiveAccountAliasSignatureService
import lv.inbox.v2.compose.api.AliasSignatureService
import lv.inbox.v2.db.AppDatabase
import lv.inbox.v2.outbox.data.OutboxDao

@Module
@InstallIn(SingletonComponent::class)
abstract class ComposeModule {
    @Binds
    abstract fun bindAliasSignatureService(impl: ActiveAccountAliasSignatureService): AliasSignatureService

    companion object {
        @Provides
        fun provideOutboxDao(db: AppDatabase): OutboxDao = db.outboxDao()
    }
}
