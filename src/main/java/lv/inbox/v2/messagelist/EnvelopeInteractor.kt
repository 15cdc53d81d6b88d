package lv.inbox.v2.messagelist

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import lv.inbox.v2.folderlist.model.Folder
import lv.inbox.v2.messagelist.datasource.local.EnvelopeRepository
import lv.inbox.v2.messagelist.datasource.local.MsgUIDSetDao
import lv.inbox.v2.messagelist.datasource.local.updateEnvelopeDatabase
import lv.inbox.v2.messagelist.datasource.server.EnvelopeService
import lv.inbox.v2.messagelist.model.EnvelopeModel
import lv.inbox.v2.messagelist.model.MessageFlag
import lv.inbox.v2.messagelist.util.DataState
import lv.inbox.v2.sync.envelopes.DeleteSuppressionStore
import lv.inbox.v2.sync.envelopes.EnvelopSyncHelperDao
import lv.inbox.v2.sync.envelopes.EnvelopSyncHelperModel
import lv.inbox.v2.sync.envelopes.SyncAction

/** The envelope list's use cases over [EnvelopeRepository] and the mail API. */
class EnvelopeInteractor(
    private val envelopeRepository: EnvelopeRepository,
    private val envelopeService: EnvelopeService,
    private val msgUIDSetDao: MsgUIDSetDao,
    private val envelopSyncHelperDao: EnvelopSyncHelperDao,
) {
    fun getEnvelopes(page: Int, limit: Int, folder: String, account: String): Flow<List<EnvelopeModel>> =
        envelopeRepository.getEnvelopes(page, limit, folder, account)

    suspend fun getEnvelopesFromDb(limit: Int, folder: String, account: String): List<EnvelopeModel> =
        envelopeRepository.getEnvelopesFromDbOnly(limit, 0, folder, account)

    /** Brings the folder in step with the server: a rebuild the first time, a delta (qsync) after. */
    suspend fun syncFolder(folder: String, account: String) {
        val firstEmit = envelopeRepository.getEnvelopesFromDbOnly(100, 0, folder, account)
        envelopeRepository.updateEnvelopeDatabase(folder, account, firstEmit)
    }

    /** The folder's first page before and after a sync, for a push that names a new message. */
    fun updateEnvelopeListDatabaseFromPush(account: String, folder: String): Flow<DataState<List<EnvelopeModel>>> = flow {
        emit(DataState.loading())
        emit(DataState.success(envelopeRepository.getEnvelopesFromDbOnly(100, 0, folder, account)))
        syncFolder(folder, account)
        emit(DataState.success(envelopeRepository.getEnvelopesFromDbOnly(100, 0, folder, account)))
    }.catch { emit(DataState.error(it.message ?: "Network error")) }

    fun getEnvelopeByMsguid(account: String, folder: String, msguid: Long): Flow<EnvelopeModel?> =
        envelopeRepository.getEnvelopeByMsguid(account, folder, msguid)

    fun getEnvelopeByMsguidAndSubject(account: String, folder: String, msguid: Long, subject: String): Flow<EnvelopeModel?> =
        envelopeRepository.getEnvelopeByMsguidAndSubject(account, folder, msguid, subject)

    fun getEnvelopeBySubjectAndFrom(account: String, folder: String, subject: String, from: String): Flow<EnvelopeModel?> =
        envelopeRepository.getEnvelopeBySubjectAndFrom(account, folder, subject, from)

    fun search(page: Int, limit: Int, folder: String, account: String, query: String): Flow<List<EnvelopeModel>> =
        envelopeRepository.getEnvelopeByQuery(page, limit, folder, account, query)

    /** Sets or clears a flag bit locally, then on the server. */
    suspend fun updateFlags(account: String, folder: String, msguids: List<Long>, flag: Int, value: Boolean): List<EnvelopeModel> {
        val changed = envelopeRepository.updateMessagesFlag(account, folder, msguids, flag, value).first()
        envelopeService.updateMessageFlags(account, folder, msguids, flag, value)
        return changed
    }

    /** Queues a move or delete: until it is applied, sync does not bring those messages back. */
    suspend fun queueAction(account: String, folder: String, msguids: List<Long>, action: SyncAction, targetFolder: String) {
        if (action == SyncAction.ACTION_DELETE) DeleteSuppressionStore.suppress(account, folder, msguids)
        envelopSyncHelperDao.insertAll(msguids.map { EnvelopSyncHelperModel(account = account, folder = folder, msguid = it, code = action.code, targetFolder = targetFolder) })
    }

    /** Drops a queued action (undo). */
    suspend fun cancelAction(account: String, folder: String, msguids: List<Long>, action: SyncAction) {
        if (action == SyncAction.ACTION_DELETE) DeleteSuppressionStore.release(account, folder, msguids)
        envelopSyncHelperDao.delete(account, folder, action.code, msguids)
    }

    /**
     * Applies a queued action on the server, then drops the messages from the folder's local copy.
     * A delete moves to the trash; in the trash it deletes for good.
     */
    suspend fun applyAction(account: String, folder: String, msguids: List<Long>, action: SyncAction, targetFolder: String) {
        try {
            when {
                folder == Folder.OUTBOX -> envelopeRepository.deleteOutboxItemsByIds(msguids)
                action == SyncAction.ACTION_MOVE -> envelopeService.moveMessages(account, folder, msguids, targetFolder)
                folder == Folder.TRASH -> envelopeService.updateMessageFlags(account, folder, msguids, MessageFlag.Deleted.bit, true)
                else -> envelopeService.moveMessages(account, folder, msguids, Folder.TRASH)
            }
            envelopeRepository.deleteEnvelopesByMsgUids(msguids, folder, account)
            msgUIDSetDao.deleteByMsgUids(msguids, folder, account)
        } finally {
            cancelAction(account, folder, msguids, action)
        }
    }

    /** The outbox's waiting messages, shown in the list as envelopes of the outbox folder (msguid = outbox id). */
    fun observeOutbox(account: String): Flow<List<EnvelopeModel>> =
        envelopeRepository.observeOutbox(account).map { items ->
            items.sortedByDescending { it.modifiedDate }.map {
                EnvelopeModel(
                    id = "outbox-${it.id}",
                    msguid = it.id,
                    folder = Folder.OUTBOX,
                    account = account,
                    subject = it.subject,
                    fromAddress = it.to,
                    flags = MessageFlag.Seen.bit,
                    datetime = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH).format(Date(it.modifiedDate)),
                )
            }
        }

    /** Sends the actions a former run queued but never sent (the app stopped during an undo window). */
    suspend fun applyQueuedActions() {
        envelopSyncHelperDao.getAll().groupBy { listOf(it.account, it.folder, it.code.toString(), it.targetFolder) }.forEach { (key, rows) ->
            val action = SyncAction.entries.firstOrNull { it.code == rows.first().code } ?: return@forEach
            runCatching { applyAction(key[0], key[1], rows.map { it.msguid }, action, key[3]) }
        }
    }

    suspend fun restoreEnvelope(envelope: EnvelopeModel) = envelopeRepository.restoreEnvelope(envelope)
}
