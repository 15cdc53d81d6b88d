/*
 * Declares the single Room database that holds mail envelopes, UID sets, folder state, folders,
 * sync helpers, sent-to contacts and outbox rows. Room implements one DAO accessor for each area.
 * The schema is at version 1 and no schema file is exported. DatabaseModule builds it with
 * destructive fallback, so a schema change without a migration erases stored data.
 */
package lv.inbox.v2.db

import androidx.room.Database
import androidx.room.RoomDatabase
import lv.inbox.v2.folderlist.datasource.local.FolderDao
import lv.inbox.v2.folderlist.model.FolderModel
import lv.inbox.v2.messagelist.datasource.local.EnvelopeDao
import lv.inbox.v2.messagelist.datasource.local.FolderStateDao
import lv.inbox.v2.messagelist.datasource.local.MsgUIDSetDao
import lv.inbox.v2.messagelist.model.EnvelopeModel
import lv.inbox.v2.messagelist.model.FolderStateModel
import lv.inbox.v2.messagelist.model.MsgUIDSetRepoModel
import lv.inbox.v2.sync.contacts.data.LocalSentContact
import lv.inbox.v2.sync.contacts.data.LocalSentContactDao
import lv.inbox.v2.sync.envelopes.EnvelopSyncHelperDao
import lv.inbox.v2.sync.envelopes.EnvelopSyncHelperModel

/** The app's one database; other areas add their entities and DAO accessors here. */
@Database(
    entities = [
        EnvelopeModel::class,
        MsgUIDSetRepoModel::class,
        FolderStateModel::class,
        FolderModel::class,
        EnvelopSyncHelperModel::class,
        LocalSentContact::class,
        lv.inbox.v2.outbox.model.OutboxModel::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun envelopeDao(): EnvelopeDao

    abstract fun msgUIDSetDao(): MsgUIDSetDao

    abstract fun folderStateDao(): FolderStateDao

    abstract fun folderDao(): FolderDao

    abstract fun envelopSyncHelperDao(): EnvelopSyncHelperDao

    abstract fun localSentContactDao(): LocalSentContactDao

    /**
     * The outbox DAO is handed out by ComposeModule, not DatabaseModule, but both reach it through
     * this accessor.
     */
    abstract fun outboxDao(): lv.inbox.v2.outbox.data.OutboxDao
}
