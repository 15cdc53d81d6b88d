package lv.inbox.v2.messagelist.datasource.local

import android.util.Log
import lv.inbox.v2.messagelist.model.EnvelopeModel
import lv.inbox.v2.messagelist.model.FolderStateModel

/**
 * Brings the local envelope data of a folder up to date with the server.
 *
 * Recovery paths (must NEVER leave the user on a spinner):
 *  - Folder state row missing: rebuild the folder from scratch via the
 *    server's full-fetch path so the next emission sees rows.
 *  - Folder state row exists, the first emission is empty, but UID set rows
 *    exist: QSYNC would return a no-op, the page would emit empty forever,
 *    and the list would be stuck on the spinner. Wipe + rebuild.
 *  - QSYNC throws: the exception propagates to the caller.
 */
internal suspend fun EnvelopeRepository.updateEnvelopeDatabase(
    folderName: String,
    accountName: String,
    firstEmit: List<EnvelopeModel>,
) {
    val folderState: FolderStateModel? =
        folderStateDao.getFolderState(folderName, accountName)
    var staleEnvelopes = false
    // A missing folder state rebuilds anyway, so this check only runs when state exists but
    // nothing was emitted.
    if (folderState != null && firstEmit.isEmpty()) {
        // Defensive: if UID set rows already exist for this folder/account, the
        // folder has been hydrated before — yet Room's envelope table is empty.
        // QSYNC would no-op on the stale modseq and the page would emit empty
        // forever; force a full rebuild.
        val cursorCheck = msgUIDSetDao.getMsgUidSetByLimit(1, folderName, 0, accountName)
        // One UID row is enough to show the folder was hydrated before.
        if (cursorCheck.isNotEmpty()) {
            staleEnvelopes = true
        }
    }
    if ((folderState == null) || staleEnvelopes) {
        Log.d(
            "EnvelopeRepo",
            "updateEnvelopeDatabase: rebuilding folder=$folderName account=$accountName " +
                "(folderState=${folderState != null}, firstEmit=${firstEmit.size}, staleEnvelopes=$staleEnvelopes)",
        )
        rebuildFolderFromServer(folderName, accountName)
        // The rebuild already fetched UIDs and the first page, so QSYNC and the reconcile are
        // skipped.
        return
    }
    val qSync = envelopeService.qsync(
        accountName,
        folderName,
        folderState.highestmodseq,
        folderState.uidvalidity
    )
    handleFolderDelta(folderName, accountName, qSync)

    // Piggyback a UID-set reconcile on the regular delta-sync cadence so
    // recently-flipped flagged/unread/answered/draft UIDs are pulled in
    // even when the server's QRESYNC vanished-list is incomplete or stale
    // due to a modseq/state drift. Throttled per (account|folder) to one
    // reconcile per ten minutes so we don't hammer /msguids on every
    // folder view.
    val reconcileKey = "$accountName|$folderName"
    // The same wall clock as the first-page reconcile in EnvelopeRepository, which shares this map.
    val nowMs = System.currentTimeMillis()
    val lastReconcile = lastUidReconcileAtMs[reconcileKey]
    // True means a reconcile is due: never run for this key, or at least 600000 ms (ten minutes)
    // since the last one.
    val reconcileDue = (lastReconcile == null) || (
        (nowMs - lastReconcile) >= 600000L
        )
    if (reconcileDue) {
        // In-flight guard: if another coroutine is already reconciling this
        // folder, skip -- the first one will record the timestamp.
        if (uidReconcileInFlight.add(reconcileKey)) {
            try {
                Log.d(
                    "EnvelopeRepo",
                    "updateEnvelopeDatabase: reconciling UID set with /msguids for " +
                        reconcileKey + " (sinceLast=" +
                        (if (lastReconcile == null) {
                            "never"
                        } else {
                            "${nowMs - lastReconcile}ms"
                        }) + ")",
                )
                // If this throws, the timestamp is not updated, so the next call retries, while
                // finally still releases the in-flight claim.
                saveUidsFromServerToDb(folderName, accountName)
                // Only a successful reconcile counts for the throttle
                lastUidReconcileAtMs[reconcileKey] = System.currentTimeMillis()
            }
            finally {
                uidReconcileInFlight.remove(reconcileKey)
            }
        } else {
            Log.d(
                "EnvelopeRepo",
                "updateEnvelopeDatabase: /msguids reconcile already in flight for $reconcileKey",
            )
        }
    }

    // Heal envelope gaps: first-page UID-set entries that have no matching
    // envelope rows are re-fetched from the server now.
    healMissingFirstPageEnvelopes(folderName, accountName)
}
