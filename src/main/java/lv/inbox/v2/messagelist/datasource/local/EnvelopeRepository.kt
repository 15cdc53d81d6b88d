/*
 * Keeps a local database of mail envelopes, per-folder UID sets and folder sync state in step with
 * the mail server, and serves envelope pages, searches and flag updates as flows. Reads go to the
 * database first; on a first page, getEnvelopes and updateEnvelopeDatabase refill missing bodies
 * through healMissingFirstPageEnvelopes and refresh the UID set from the server. handleFolderDelta
 * applies a server delta: a changed uidvalidity hands the folder to a rebuild, otherwise vanished
 * UIDs are checked against a fresh server listing before deletion, flag changes are applied and
 * unknown UIDs are fetched. Pending deletes from the sync queue and DeleteSuppressionStore are
 * kept out whenever handleFolderDelta or the heal step fetches or inserts envelopes. The paging
 * fields are shared by getEnvelopes and advancedSearch on the same instance, so each can change
 * the other's paging.
 */
package lv.inbox.v2.messagelist.datasource.local

import android.util.Log
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import lv.inbox.v2.messagelist.datasource.server.EnvelopeService
import lv.inbox.v2.messagelist.model.EnvelopeModel
import lv.inbox.v2.messagelist.model.FolderDeltaModel
import lv.inbox.v2.messagelist.model.FolderStateModel
import lv.inbox.v2.messagelist.model.MessageFlag
import lv.inbox.v2.messagelist.model.MsgUIDSetRepoModel
import lv.inbox.v2.messagelist.model.MsgUIDSetRequest
import lv.inbox.v2.messagelist.model.QsyncUids
import lv.inbox.v2.messagelist.model.SearchQueryRequest
import lv.inbox.v2.messagelist.model.SearchQueryValue
import lv.inbox.v2.outbox.data.OutboxDao
import lv.inbox.v2.outbox.model.OutboxModel
import lv.inbox.v2.sync.envelopes.DeleteSuppressionStore
import lv.inbox.v2.sync.envelopes.EnvelopSyncHelperDao
import lv.inbox.v2.sync.envelopes.SyncAction

/**
 * currentAccount, currentFolder and the two paging fields are plain vars with no locking, while
 * the reconcile bookkeeping below uses concurrent collections.
 */
class EnvelopeRepository(internal val envelopeDao: EnvelopeDao, private val outboxDao: OutboxDao, internal val envelopeService: EnvelopeService, internal val msgUIDSetDao: MsgUIDSetDao, internal val folderStateDao: FolderStateDao, private val envelopSyncHelperDao: EnvelopSyncHelperDao) {
    /**
     * Assigned only by `getEnvelopes`.
     */
    private var currentAccount: String? = null
    /**
     * Paired with currentAccount; getEnvelopes resets pagination when either one differs from the
     * requested pair, and since both start null the first call always resets.
     */
    private var currentFolder: String? = null
    /**
     * Written as offset plus rows returned, e.g. page 2 with limit 20 returning 15 rows gives 55;
     * resetPagination puts it back to 0.
     */
    internal var lastConsumedMsgUidOffset = 0 // Tracks last user-consumed msgUid position for pagination
    /**
     * Set only by getEnvelopes on an empty page other than 0; cleared by resetPagination and by
     * advancedSearch when it is asked for page 0.
     */
    internal var endOfPaginationReached = false // Flag to indicate when pagination reached end of data

    // Last UID-set reconcile time per "account|folder" key, and the keys whose
    // reconcile is currently running.
    internal val lastUidReconcileAtMs = java.util.concurrent.ConcurrentHashMap<String, Long>()
    /**
     * add on this set returns false when the key is already there, so a second first-page load for
     * the same folder skips the reconcile instead of running it in parallel.
     */
    internal val uidReconcileInFlight: java.util.concurrent.ConcurrentHashMap.KeySetView<String, Boolean> =
        java.util.concurrent.ConcurrentHashMap.newKeySet()

    fun observeOutbox(accountName: String): Flow<List<OutboxModel>> {
        return outboxDao.observeAllOutbox(accountName)
    }

    /**
     * Reads one page straight from the DAO, leaving currentFolder, the paging fields and the
     * server untouched.
     */
    suspend fun getEnvelopesFromDbOnly(
        limit: Int,
        offset: Int,
        folderName: String,
        accountName: String
    ): List<EnvelopeModel> {
        return envelopeDao.getEnvelopes(limit, offset, folderName, accountName)
    }

    /**
     * Leaves currentAccount and currentFolder as they are, so a later getEnvelopes for the same
     * pair does not reset again.
     */
    fun resetPagination() {
        lastConsumedMsgUidOffset = 0
        endOfPaginationReached = false
    }

    /**
     * Cold flow: nothing runs until it is collected, and each collection repeats the read and may
     * repeat the reconcile. It emits at most once, and an empty page emits nothing rather than an
     * empty list.
     */
    fun getEnvelopes(
        page: Int,
        limit: Int,
        folderName: String,
        accountName: String,
    ): Flow<List<EnvelopeModel>> = flow {
        Log.d(TAG, "getEnvelopes called: page=$page, limit=$limit, folder=$folderName, currentFolder=$currentFolder")

        // Reset pagination when the folder or account changes
        if (accountName != currentAccount || folderName != currentFolder) {
            currentAccount = accountName
            currentFolder = folderName
            resetPagination() // Reset pagination for new folder
            Log.d(TAG, "Folder/account changed, reset pagination")
        }

        // Pages are zero-based: page 3 with limit 25 reads rows from offset 75.
        val offset = page * limit

        // Load envelopes from database sorted by date descending (newest first)
        val localEnvelopes = envelopeDao.getEnvelopes(limit, offset, folderName, accountName)

        if (!localEnvelopes.isNullOrEmpty()) {
            // Track consumption offset for future pagination
            lastConsumedMsgUidOffset = offset + localEnvelopes.size
        }

        // Emit local data to UI immediately
        if (!localEnvelopes.isNullOrEmpty()) {
            emit(localEnvelopes)
        } else if (page != 0) {
            // `advancedSearch` reads this flag and returns empty lists until `resetPagination`
            // runs, the folder or account changes, or a new search starts at page 0.
            endOfPaginationReached = true
        }

        // Only check the first page, and only when there's local data.
        if (page == 0 && !currentAccount.isNullOrBlank() && !currentFolder.isNullOrBlank()) {
            if (!localEnvelopes.isNullOrEmpty()) {
                // The outer check has already shown both fields are non-blank; the locals keep the
                // same pair for the rest of this block even if another call changes the fields.
                val acct = currentAccount as String
                val fld = currentFolder as String
                // 1) UIDs in the uid-set cache that we never stored a body for
                healMissingFirstPageEnvelopes(fld, acct)
                // 2) UID-set reconcile, at most once per RECONCILE_MIN_INTERVAL_MS per account and folder
                val key = "$acct|$fld"
                // An unseen key reads 0, so its first check always passes the time test; with the
                // 600000 ms interval, a key stamped at t and checked at t+599999 is skipped.
                val now = System.currentTimeMillis()
                val last = lastUidReconcileAtMs[key] ?: 0L
                // The time test runs first, so add claims the key only once the interval has
                // passed.
                if (now - last >= RECONCILE_MIN_INTERVAL_MS && uidReconcileInFlight.add(key)) {
                    try {
                        saveUidsFromServerToDb(fld, acct)
                        // The time is stamped only after a successful save; if
                        // saveUidsFromServerToDb throws, finally still frees the key, the
                        // exception leaves the flow, and the next first-page load may try again at
                        // once.
                        lastUidReconcileAtMs[key] = System.currentTimeMillis()
                    } finally {
                        uidReconcileInFlight.remove(key)
                    }
                }
            }
        }
    }


    /**
     * Returns the folder's first 100 stored envelopes after applying the delta. Only the
     * vanished-UID listing call is wrapped in a catch; failures from the full-envelope fetch or
     * the DAOs propagate to the caller.
     */
    suspend fun handleFolderDelta(
        folderName: String,
        accountName: String,
        qresync: FolderDeltaModel,
    ) : List<EnvelopeModel> {
        val localFolderState = folderStateDao.getFolderState(folderName, accountName)

        // A missing vanished block counts as 0, which skips the log below and the server check
        // further down.
        val vanishedCount = qresync.delta.vanished?.msguids?.size ?: 0
        val flagChangeCount = qresync.delta.flagChanges.size
        Log.d(
            TAG,
            "handleFolderDelta: folder=$folderName account=$accountName " +
                "localModseq=${localFolderState?.highestmodseq} localUidv=${localFolderState?.uidvalidity} " +
                "-> deltaModseq=${qresync.state.highestmodseq} deltaUidv=${qresync.state.uidvalidity} " +
                "vanished=$vanishedCount flagChanges=$flagChangeCount",
        )
        if (vanishedCount > 0) {
            val vmin = qresync.delta.vanished?.msguids?.minOrNull()
            val vmax = qresync.delta.vanished?.msguids?.maxOrNull()
            val sample = qresync.delta.vanished?.msguids?.take(20)
            Log.w(
                TAG,
                "handleFolderDelta: VANISHED $vanishedCount msguids " +
                    "min=$vmin max=$vmax sample=$sample",
            )
        }

        val deltaUidValidity = qresync.state.uidvalidity
        val folderState = folderStateDao.getFolderState(folderName,accountName)
        // A folder with no stored state is compared against 0, so unless the delta also reports
        // uidvalidity 0, the first delta for a folder takes the rebuild path.
        val isReconstructHappened = isReconstructHappened(
            deltaUidValidity = deltaUidValidity,
            folderLocalUidValidity = folderState?.uidvalidity ?: 0
        )
        if (isReconstructHappened){
            Log.w(
                TAG,
                "handleFolderDelta: mailbox reconstruct happened " +
                    "(uidv ${localFolderState?.uidvalidity}->${qresync.state.uidvalidity}), " +
                    "rebuilding folder=$folderName, account=$accountName",
            )
            // On this path the delta's vanished UIDs, flag changes and state are not applied here;
            // the rebuild's result is returned as is.
            return rebuildFolderFromServer(folderName, accountName)
        }else{
            // Some servers report VANISHED for mail that still exists, so only
            // UIDs missing from a fresh /msguids listing are deleted locally.
            var realVanished: List<Long> = qresync.delta.vanished?.msguids ?: emptyList()

            if (realVanished.isNotEmpty()) {
                // A failed listing turns into null, and then no vanished UID is deleted in this
                // call.
                val serverResponse = withContext(Dispatchers.IO) {
                    try {
                        envelopeService.uidsByFolder(accountName, folderName)
                    } catch (e: Exception) {
                        null
                    }
                }

                if (serverResponse != null) {
                    // Example: vanished [5, 7, 9] against a server listing {7, 10} leaves
                    // realVanished [5, 9] and ignored [7].
                    val serverUids = serverResponse.msguids.toSet()
                    val ignored = realVanished.filter { it in serverUids }
                    realVanished = realVanished.filter { it !in serverUids }

                    if (ignored.isNotEmpty()) {
                        Log.w(
                            TAG,
                            "handleFolderDelta: IGNORED ${ignored.size} bogus vanished " +
                                "msguids still present on server (folder=$folderName " +
                                "account=$accountName)",
                        )
                    }

                    if (realVanished.isNotEmpty()) {
                        // Both the envelope rows and the uid-set rows go, so the heal step does
                        // not later treat these UIDs as cached UIDs with missing bodies.
                        val deletedEnvelopes = envelopeDao.deleteByMsgUids(realVanished, folderName, accountName)
                        val deletedUids = msgUIDSetDao.deleteByMsgUids(realVanished, folderName, accountName)
                        Log.w(
                            TAG,
                            "handleFolderDelta: removed ${realVanished.size} verified-gone " +
                                "msguids (" +
                                "$deletedEnvelopes envelope rows, $deletedUids uid-set rows) " +
                                "folder=$folderName account=$accountName",
                        )
                    }
                }
            }

            if (qresync.delta.flagChanges.isNotEmpty()){
                // Applied before getNewMsgUidSet, which treats a flag-change UID with no stored
                // envelope as a new message.
                envelopeDao.updateFlagsForMultipleRecords(qresync.delta.flagChanges, folderName, accountName)
            }

            // New messages are found only through flagChanges: a UID counts as new when it appears
            // there and no envelope is stored for it.
            val newApiData = getNewMsgUidSet(folderName, qresync, accountName)

            // With nothing new, only highestmodseq and uidvalidity are recorded, so the next delta
            // starts from this state.
            if (newApiData.msguids.isEmpty()) {
                saveFolderState(
                    folderName,
                    qresync.state.highestmodseq,
                    qresync.state.uidvalidity,
                    accountName
                )
            } else {
                // Never fetch or re-insert messages with a pending delete
                val pending = getPendingDeleteMsgUids(folderName, accountName)
                val newUids = newApiData.msguids.filter { it !in pending }
                val newEnvelopeList = withContext(Dispatchers.IO) {
                    envelopeService.getFullEnvelopeList(
                        accountName,
                        folderName,
                        MsgUIDSetRequest(newUids, true)
                    )
                }
                val list = newEnvelopeList.messages
                // True only for a list that is non-null and non-empty.
                if (list?.isEmpty() == false) {
                    // Pending deletes are filtered again on the response; the date comes from
                    // recievedDateTime when present, else date, and is stored as a sortable ISO
                    // string, while datetime is stored without its zone.
                    val newEnvelopes = list.filter { it.msguid !in pending }.map {
                        val dateStr = it.recievedDateTime ?: it.date
                        val receivedDateISO = convertToSortableIso(dateStr)
                        it.copy(
                            account = accountName,
                            datetime = stripZone(it.datetime),
                            receivedDateISO = receivedDateISO
                        )
                    }

                    envelopeDao.insertEnvelopes(newEnvelopes)
                }
                // All new UIDs go into the uid-set, including pending-delete ones and any the
                // server returned no body for; the heal step filters pending deletes again when it
                // reads them.
                saveMsgUidsInDb(newApiData.msguids, folderName, accountName)
                // Saved after the envelopes and UIDs, so if an earlier step throws, the old modseq
                // stays stored.
                saveFolderState(
                    folderName,
                    qresync.state.highestmodseq,
                    qresync.state.uidvalidity,
                    accountName
                )
            }
            // Always returns the first page of 100, however many rows changed.
            return envelopeDao.getEnvelopes(100, 0, folderName, accountName)
        }
    }

    /**
     * Emits once, only when qsync succeeds and reports a highestmodseq above 0; otherwise the flow
     * completes with no emission and the stored unread state is left as it is.
     */
    fun getAllFolderUnreadMessages(folderFullName: String, account: String): Flow<List<Long>> = flow {
        //Get new struct from api & emit if there are new unread msguids
        val qresyncResponse = envelopeService.qsync(account, folderFullName)

        if (qresyncResponse.isSuccess) {
            val qresync = qresyncResponse.getOrNull()!!
            if (qresync.state.highestmodseq > 0){
                // Unread here means a flag-change entry whose flags lack the Seen bit; UIDs with
                // no flag change in this response are not in the list.
                val apiUnreadListRaw = qresync.delta.flagChanges.filter { !it.flags.hasFlag(MessageFlag.Seen.bit) }.map { it.msguid }
                val bogusUnreadMsguids = envelopeDao.getBogusUnreadMsguids(folderFullName, account)
                // Example: raw [3, 4, 8] with bogus [4] gives [3, 8], which is what
                // syncUnreadState receives and the flow emits.
                val apiUnreadList = apiUnreadListRaw.filter { it !in bogusUnreadMsguids }
                if (apiUnreadListRaw.size != apiUnreadList.size)
                    Log.d(TAG, "Bogus unread filtered: raw=${apiUnreadListRaw.size}, filtered=${apiUnreadList.size}")
                envelopeDao.syncUnreadState(apiUnreadList, folderFullName, account)
                emit(apiUnreadList)
                Log.d(TAG, "Unread messages size at q-sync api: ${apiUnreadList.size}")
            }else{
                Log.d(TAG, "No change between hisgest mod seq")
            }
        } else {
            Log.d(TAG, "qsync API failed — keeping cached DB unread state")
        }
    }

    fun getEnvelopeByMsguid(accountName: String, folderName: String, msgUid: Long): Flow<EnvelopeModel?> =
        envelopeDao.getEnvelopeByMsguid(msgUid, folderName, accountName)

    fun getEnvelopeByMsguidAndSubject(accountName: String, folderName: String, msgUid: Long, subject: String): Flow<EnvelopeModel?> =
        envelopeDao.getEnvelopeByMsguidAndSubject(msgUid, folderName, accountName, subject)

    /**
     * Changes only local rows, with no server call; when none of the UIDs is cached, it changes
     * nothing and emits an empty list.
     */
    fun updateMessagesFlag(
        accountName: String,
        folderName: String,
        msgUidList: List<Long>,
        flagNameBit: Int,
        flagNewValue: Boolean
    ): Flow<List<EnvelopeModel>> = flow {
        val cachedEnvelopes = envelopeDao.getEnvelopesWithMsgUids(msgUidList, folderName, accountName)
        if(cachedEnvelopes?.isNotEmpty() == true){
            // When at least one UID is cached, the update is issued for the whole msgUidList, not
            // just the cached ones.
            envelopeDao.updateFlags(
                messageFlags = flagNameBit,
                msgUidList = msgUidList,
                isTrue = flagNewValue,
                folderName = folderName,
                account = accountName
            )
            // Emits the rows read back after the update, so collectors see the new flag values.
            emit(envelopeDao.fetchByMsgIds(msgUidList, folderName, accountName))
        }else{
            emit(arrayListOf())
        }
    }

    fun getEnvelopeByQuery(
        page: Int, limit: Int, folderName: String, account: String, query: String
    ): Flow<List<EnvelopeModel>> = flow{
        // Local fts search first, server search when nothing matches locally
        val localResult = envelopeDao.fetchEnvelopes(query, folderName, account, limit, page * limit)
        if (localResult.isNotEmpty()) {
            emit(localResult)
        }else{
            val serverResult = envelopeService.getSearchedEnvelopeList(
                account,
                folderName,
                SearchQueryRequest(mapOf("text" to SearchQueryValue(query)))
            )
            if (serverResult.isSuccess) {
                // A successful but null body is emitted as an empty list.
                emit(serverResult.getOrNull()?.toList() ?: emptyList())
            } else {
                Log.d("Error response", "coming inside fetching searched envelope list  : $serverResult")
                emit(arrayListOf())
            }
        }
    }

    fun advancedSearch(page: Int, limit: Int, folderName: String, account: String, userLabelName: String, subject: String? = null): Flow<List<EnvelopeModel>> = flow{
        var qry = userLabelName
        // An empty label becomes the wildcard "*"; any other label is passed on as it is.
        when{
            qry.isEmpty() -> qry = "*"
            qry.endsWith("*") && qry.length == 1 -> qry = "*"
        }
        // subject only narrows the local query; the server request sends qry alone.
        val fieldQuery = subject ?: ""
        val offset = page * limit
        // A new search starts at page 0 with the flag cleared; once it is set, no local or server
        // query runs for a later page.
        if (page == 0) endOfPaginationReached = false
        // Also set by getEnvelopes when one of its pages comes back empty, so a search started at
        // a later page can end before any query runs.
        if (endOfPaginationReached) {
            Log.d(TAG, "advancedSearch: End of pagination reached, no more data available")
            emit(arrayListOf())
        } else {
            // hasEnvelopes takes no folder or account, so the server is asked only when the
            // database holds no envelopes at all; the empty list sent first gives collectors a
            // result before the network call.
            val hasLocalEnvelopes = envelopeDao.hasEnvelopes()
            if (hasLocalEnvelopes.not()) {
                emit(emptyList())
                val serverJsonResponse = withContext(Dispatchers.IO) {
                    val result = envelopeService.getSearchedEnvelopeList(
                        account,
                        folderName,
                        SearchQueryRequest(mapOf("text" to SearchQueryValue(qry)))
                    )
                    if (result.isSuccess) result.getOrNull() else null
                }
                // Only the first element's nullEnvelope() is checked here; later null envelopes
                // are removed by the first filter below.
                if (serverJsonResponse?.isNotEmpty() == true && serverJsonResponse.first()?.nullEnvelope() == false) {
                    // Drop duplicates by id and by (subject, from)
                    val seenKeys = mutableSetOf<String>()
                    val seenIds = mutableSetOf<String>()
                    // The filters run in order and each add records a key only for envelopes that
                    // reached it. Example: A(id 1, "Hi", x) kept, B(id 1) dropped by id, C(id 2,
                    // "Hi", x) dropped by subject and sender. This path ignores page and offset.
                    val uniqueEnvelopes = serverJsonResponse
                        .filter { it.nullEnvelope().not() }
                        .filter { seenIds.add(it.id) }
                        .filter { envelope ->
                            val key = "${envelope.subject.orEmpty()}\u0000${envelope.fromAddress.orEmpty()}"
                            seenKeys.add(key)
                        }
                    Log.d(TAG, "advancedSearch: server returned ${serverJsonResponse.size}, unique=${uniqueEnvelopes.size} for query='$qry' subject='$subject'")
                    if (uniqueEnvelopes.isNotEmpty()) {
                        emit(uniqueEnvelopes)
                    } else {
                        emit(arrayListOf())
                    }
                }else {
                    emit(arrayListOf())
                }
            }else{
                // The local path is paged by offset and narrowed by fieldQuery; only repeated ids
                // are removed here, not repeated subject and sender pairs.
                val uniqueEnvelopeList = envelopeDao.fetchEnvelopes(qry, folderName, account, limit, offset, fieldQuery)
                    // Drop duplicate ids
                    .let { list ->
                        val already = mutableSetOf<String>()
                        list.filter { already.add(it.id) }
                    }
                Log.d(TAG, "advancedSearch: pagev=$page limit=$limit qry='$qry' subj='$subject' offset=$offset got=${uniqueEnvelopeList.size}")
                if (uniqueEnvelopeList.isNotEmpty()) {
                    emit(uniqueEnvelopeList)
                } else {
                    Log.d(TAG, "advancedSearch: local query returned 0 results")
                    emit(arrayListOf())
                }
            }
        }
    }

    // Returns true when no UIDs are cached locally for the folder
    private suspend fun isLocalUidSetEmpty(limit: Int, folderName: String, account: String): Boolean = withContext(Dispatchers.IO) {
        // Reads at most limit rows from offset 0; an empty result means nothing is cached for this
        // folder and account.
        msgUIDSetDao.getMsgUidSetByLimit(limit, folderName, 0, account).isEmpty()
    }

    /**
     * Errors from uidsByFolder or the DAOs propagate to the caller. The folder state saved at the
     * end comes from the same server response as the UIDs.
     */
    internal suspend fun saveUidsFromServerToDb(folder: String, account: String) {

        withContext(Dispatchers.IO) {
            //Getting messages UidSet grouped by folder
            val uidSet = envelopeService.uidsByFolder(account, folder)
            Log.d(TAG, "saveUidsFromServerToDb: server /msguids returned ${uidSet.msguids.size} UIDs (folder=$folder, account=$account)")
            val state = uidSet.state
            saveMsgUidsInDb(uidSet.msguids, folder, account)
            // Sanity: after save, how many rows does the local cache now hold for this folder?
            val localCount = msgUIDSetDao.getMsgUidSetByLimit(Int.MAX_VALUE, folder, 0, account).size
            Log.d(TAG, "saveUidsFromServerToDb: local msgUIDSet now has $localCount UIDs for folder=$folder account=$account")
            saveFolderState(folder, state.highestmodseq, state.uidvalidity, account)
        }
    }

    suspend fun deleteEnvelopesByMsgUids(msgUids: List<Long>, folderName: String, accountName: String) {
        envelopeDao.deleteByMsgUids(msgUids, folderName, accountName)
    }

    /**
     * Inserts the envelope as given, without the date conversion or account stamping applied to
     * server envelopes.
     */
    suspend fun restoreEnvelope(envelope: EnvelopeModel) {
        envelopeDao.insertEnvelopes(listOf(envelope))
    }

    suspend fun deleteOutboxItemsByIds(ids: List<Long>) {
        ids.forEach { outboxDao.deleteOutboxModelById(it) }
    }

    /**
     * Emits up to twice: the cached first page if there is one, then the first page after seeding
     * and healing, which is emitted even when empty.
     */
    fun updateEnvelopeDatabase(accountName: String, folderName: String): Flow<List<EnvelopeModel>> = flow {
        // First load from database and emit immediately - instant UI update
        val localEnvelopes = envelopeDao.getEnvelopes(100, 0, folderName, accountName)

        if (!localEnvelopes.isNullOrEmpty()) {
            Log.d(
                TAG,
                "updateEnvelopeDatabase: first emit ${localEnvelopes.size} items, " +
                    "first msguid=${localEnvelopes.first().msguid}, last msguid=${localEnvelopes.last().msguid}"
            )
            emit(localEnvelopes)
        }
        withContext(Dispatchers.IO) {
            // Seed the UID set from the server when nothing is cached for the folder yet
            if (isLocalUidSetEmpty(100, folderName, accountName)) {
                saveUidsFromServerToDb(folderName, accountName)
            }
            // Runs on every call, so a folder whose UID set was already cached still gets missing
            // first-page bodies fetched.
            healMissingFirstPageEnvelopes(folderName, accountName)
        }
        val freshEnvelopes = envelopeDao.getEnvelopes(100, 0, folderName, accountName)
        Log.d(TAG, "updateEnvelopeDatabase: second emit, ${freshEnvelopes.size} items")
        if (freshEnvelopes.isNotEmpty()) {
            Log.d(
                TAG,
                "updateEnvelopeDatabase: second emit first item msguid=${freshEnvelopes.first().msguid}, " +
                    "last item msguid=${freshEnvelopes.last().msguid}"
            )
        }
        emit(freshEnvelopes)
    }

    /**
     * FolderStateModel is built by position as account, folder, modseq, uidvalidity, so the order
     * here must match its constructor.
     */
    private suspend fun saveFolderState(
        folder: String,
        lastLocalHighestModSeq: Long,
        lastLocalUidValidity: Long,
        account: String
    ) {
        val newState = FolderStateModel(
            account,
            folder,
            lastLocalHighestModSeq,
            lastLocalUidValidity,
        )
        folderStateDao.insertFolderState(newState)

    }

    /**
     * Runs one existsByMsgUid query per flag-change entry, so a UID listed twice and not stored is
     * added twice.
     */
    private suspend fun getNewMsgUidSet(
        folderName: String,
        model: FolderDeltaModel,
        account: String
    ): QsyncUids {
        val newUidSet = mutableListOf<Long>()
        val msgUids = model.delta.flagChanges.map { it.msguid }
        for (msgUid in msgUids) {
            if (!envelopeDao.existsByMsgUid(msgUid, folderName, account)) {
                newUidSet.add(msgUid)
            }
        }
        return QsyncUids(newUidSet, model.state)
    }

    /**
     * Every row gets the same folder and account; the list is passed to insertAllMsgUIDs in one
     * call.
     */
    private suspend fun saveMsgUidsInDb(newMsgUidSet: List<Long>, folder: String, account: String) {

        val msgUIdRepoModelList = newMsgUidSet.map {
            MsgUIDSetRepoModel(
                msgUid = it,
                folder = folder,
                account = account
            )
        }
        msgUIDSetDao.insertAllMsgUIDs(msgUIdRepoModelList)
    }

    /**
     * Converts a dated header time into the device's zone and drops the offset: 10:00:00 with
     * +0000 on a device at +0200 becomes 12:00:00 with no zone suffix. Blank input gives "".
     */
    fun stripZone(input: String): String {
        if (input.isBlank()) return ""
        // Collapses runs of whitespace, such as folded header lines, into single spaces so the
        // strict parse below can match.
        val clean = input.replace("\\s+".toRegex(), " ").trim()
        val inFmt = SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss Z",
            Locale.ENGLISH
        ).apply { isLenient = false }
        val outFmt = SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss",
            Locale.ENGLISH
        ).apply { timeZone = TimeZone.getDefault() }

        // Text it cannot read (no weekday, another layout) is returned cleaned but unchanged, so
        // one odd date does not stop a whole delta, heal or rebuild.
        val parsed = try { inFmt.parse(clean) } catch (e: ParseException) { null } ?: return clean
        return outFmt.format(parsed)
    }

    /**
     * Produces year-first text in the device zone, so string order follows time order as long as
     * the offsets match; any failure, including a null from parse, returns the input unchanged.
     */
    fun convertToSortableIso(receivedDate: String): String {
        return try {
            val inFmt = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH)
            val outFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH)
            val parsed = inFmt.parse(receivedDate.trim())
            outFmt.format(parsed!!)
        } catch (e: Exception) {
            receivedDate
        }
    }

    /**
     * Any error is logged and swallowed, so the method always ends by returning the first 100
     * stored rows, which may be none if the purge ran and the fetch then failed.
     */
    private suspend fun purgeAndRefetchFolder(folder: String, account: String): List<EnvelopeModel> = withContext(Dispatchers.IO) {

        try {
            // The server listing is taken before the purge, so if this call fails the cached rows
            // are still in place.
            val serverUids = envelopeService.uidsByFolder(account, folder).msguids.toSet()

            // Drop the cached folder contents, then reload them from the server
            val purgedEnvelopes = envelopeDao.purgeFolder(folder, account)
            val purgedUids = msgUIDSetDao.purgeFolder(folder, account)
            Log.d(TAG, "rebuildFolderFromServer: purged $purgedEnvelopes envelope rows and $purgedUids uid-set rows for folder=$folder account=$account (server says ${serverUids.size} UIDs)")

            val remote = envelopeService.getFullEnvelopeList(account, folder, MsgUIDSetRequest(serverUids.toList(), false))
            val messages = remote.messages
            if (messages.isNullOrEmpty().not()) {
                val list = messages!!.map {
                    val dateStr = it.recievedDateTime ?: it.date
                    val receivedDateISO = convertToSortableIso(dateStr)

                    it.copy(
                        account = account,
                        datetime = stripZone(it.datetime),
                        receivedDateISO = receivedDateISO
                    )
                }

                envelopeDao.insertEnvelopes(list)
            }
        } catch (e: Exception) {
            Log.w(TAG, "rebuildFolderFromServer failed for folder=$folder account=$account", e)
        }

        val result = envelopeDao.getEnvelopes(100, 0, folder, account)
        return@withContext result
    }

    /**
     * Any difference counts, including a folder with no stored value compared as 0.
     */
    private fun isReconstructHappened(deltaUidValidity:Long, folderLocalUidValidity:Long): Boolean{
        return deltaUidValidity != folderLocalUidValidity
    }

    /**
     * Fetches bodies for first-page UIDs that are in the uid-set cache but have
     * no stored envelope. UIDs with a pending delete are neither requested nor
     * re-inserted.
     */
    internal suspend fun healMissingFirstPageEnvelopes(folder: String, account: String) {
        // The first page is the first 100 cached UIDs from offset 0, matching the 100-row pages
        // read elsewhere.
        val firstPageUids = msgUIDSetDao.getMsgUidSetByLimit(100, folder, 0, account)
        if (firstPageUids.isEmpty()) return
        val pending = getPendingDeleteMsgUids(folder, account)
        val candidateUids = firstPageUids.filter { it !in pending }

        // The DAO returns the candidates that already have stored envelopes; the set makes the
        // membership test below a hash lookup.
        val presentUids = envelopeDao.filterExistingMsgUids(candidateUids, folder, account)
        val presentSet = presentUids.toSet()
        val missingUids = candidateUids.filter { it !in presentSet }
        if (missingUids.isEmpty()) return

        Log.w(TAG, "healMissingFirstPageEnvelopes: ${missingUids.size} first-page UIDs missing bodies, refetching folder=$folder account=$account")
        // Single api call for the missing slice only
        val remote = envelopeService.getFullEnvelopeList(account, folder, MsgUIDSetRequest(missingUids, true))
        val messages = remote.messages.orEmpty()
        // Never let a recovered envelope resurrect a message with a pending delete
        val safeList = messages.filter { it.msguid !in pending }
        // Stops without an insert when the server returned nothing usable or only pending-delete
        // UIDs.
        if (safeList.isEmpty()) return
        val list = safeList.map {
            val dateStr = it.recievedDateTime ?: it.date
            val receivedDateISO = convertToSortableIso(dateStr)

            it.copy(
                account = account,
                datetime = stripZone(it.datetime),
                receivedDateISO = receivedDateISO
            )
        }

        envelopeDao.insertEnvelopes(list)
        Log.w(TAG, "healMissingFirstPageEnvelopes: re-inserted ${list.size} envelope bodies for folder=$folder account=$account")
    }

    /**
     * Pending-delete set for (folder, account): the queued delete actions plus
     * the UIDs held in [DeleteSuppressionStore].
     */
    internal suspend fun getPendingDeleteMsgUids(folder: String, account: String): Set<Long> = withContext(Dispatchers.IO) {
        // Union of the queued delete actions and the suppression store; a UID in both appears
        // once.
        val fromQueue = envelopSyncHelperDao.getPendingMsgUids(account, SyncAction.ACTION_DELETE.code, folder).toSet()
        val fromStore = DeleteSuppressionStore.getSuppressedMsgUids(account, folder)
        fromQueue + fromStore
    }

    fun getEnvelopeBySubjectAndFrom(accountName: String, folderName: String, subject: String, fromAddress: String): Flow<EnvelopeModel?> =
        envelopeDao.getEnvelopeBySubjectAndFrom(folderName, accountName, subject, fromAddress)

    companion object {
        const val TAG = "EnvelopeRepo"
        // Ten minutes, 600000 ms, between UID-set reconciles per account and folder key.
        private const val RECONCILE_MIN_INTERVAL_MS = 10 * 60_000L
    }
}
