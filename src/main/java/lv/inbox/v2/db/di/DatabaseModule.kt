/*
 * Provides the app-wide AppDatabase as one singleton stored in a file named mail.db, and hands out
 * its DAOs. With fallbackToDestructiveMigration(true), a version change that has no matching
 * migration, including a downgrade, recreates the tables instead of failing.
 */
package lv.inbox.v2.db.di

import android.content.Context
import androidx.room.Room
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import lv.inbox.v2.db.AppDatabase

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    @Provides
    @Singleton
    fun provideAppDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "mail.db")
            .fallbackToDestructiveMigration(true)
            .build()

    /**
     * The DAO providers are unscoped, so each injection asks the singleton database again.
     */
    @Provides
    fun provideEnvelopeDao(db: AppDatabase) = db.envelopeDao()

    @Provides
    fun provideMsgUIDSetDao(db: AppDatabase) = db.msgUIDSetDao()

    @Provides
    fun provideFolderStateDao(db: AppDatabase) = db.folderStateDao()

    @Provides
    fun provideFolderDao(db: AppDatabase) = db.folderDao()

    @Provides
    fun provideEnvelopSyncHelperDao(db: AppDatabase) = db.envelopSyncHelperDao()

    @Provides
    fun provideLocalSentContactDao(db: AppDatabase) = db.localSentContactDao()
}
