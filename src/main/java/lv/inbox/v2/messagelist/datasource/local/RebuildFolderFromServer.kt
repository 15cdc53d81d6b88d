package lv.inbox.v2.messagelist.datasource.local

import android.util.Log
import lv.inbox.v2.messagelist.model.EnvelopeModel
import lv.inbox.v2.messagelist.model.MsgUIDSetRequest

// ---------------------------------------------------------------------------
//  Server rebuild
// ---------------------------------------------------------------------------

/**
 * Full replacement of ALL envelope, UID set, and folder sync state for a folder,
 * followed by a re-fetch of the UID set and the first page of envelopes.
 *
 * WARNING: this is a destructive operation.
 */
internal suspend fun EnvelopeRepository.rebuildFolderFromServer(
    folderName: String,
    accountName: String,
): List<EnvelopeModel> {
    // The Throwable is only logged for its call stack, never thrown, so each wipe records who
    // triggered it.
    Log.w(
        "EnvelopeRepo",
        "rebuildFolderFromServer: WIPING folder=$folderName account=$accountName",
        Throwable("rebuildFolderFromServer call stack")
    )
    folderStateDao.deleteFolderState(folderName, accountName)
    msgUIDSetDao.deleteAllMsgUidSetForFolderAndAccount(folderName, accountName)
    envelopeDao.deleteAllEnvelopesForFolderAndAccount(folderName, accountName)
    // Reset paging so later pages start again from the first UID, matching the emptied tables.
    endOfPaginationReached = false
    lastConsumedMsgUidOffset = 0
    // The UID set has to be repopulated before the first 100 UIDs (offset 0) are read from it.
    saveUidsFromServerToDb(folderName, accountName)
    val firstPageUids = msgUIDSetDao.getMsgUidSetByLimit(100, folderName, 0, accountName)
    // UIDs with a pending local delete must not be brought back
    val pendingDeletes: Set<Long> = getPendingDeleteMsgUids(folderName, accountName)
    val uidsToFetch = firstPageUids.filter { it !in pendingDeletes }
    if (uidsToFetch.isNotEmpty()) {
        val fullEnvelopeList = envelopeService.getFullEnvelopeList(accountName, folderName, MsgUIDSetRequest(uidsToFetch, true))
        // A null message list counts as empty, and pending deletes are filtered again in case the
        // server returns them anyway.
        val envelopes = (fullEnvelopeList.messages ?: emptyList())
            .filter { it.msguid !in pendingDeletes }
            .map { envelope ->
                envelope.copy(
                    account = accountName,
                    receivedDateISO = convertToSortableIso(envelope.recievedDateTime ?: envelope.date),
                    datetime = stripZone(envelope.datetime),
                )
            }
        if (envelopes.isNotEmpty()) {
            envelopeDao.insertEnvelopes(envelopes)
        }
    }
    // Reading back from the database makes the result follow the stored order and hold only
    // inserted rows.
    return envelopeDao.getEnvelopes(100, 0, folderName, accountName)
}
