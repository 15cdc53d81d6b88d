/*
 * Wraps the server's UID listing so any thrown error is logged as a warning and comes back as
 * null, not as an exception. The caller must then skip the vanished-message cleanup for that sync.
 */
package lv.inbox.v2.messagelist.datasource.local

import android.util.Log
import lv.inbox.v2.messagelist.model.MsgUIDSetApiModel

//  Delta-sync verification
// ---------------------------------------------------------------------------

/**
 * Fetch the authoritative UID set from /msguids.
 * Returns null on fetch error — callers must treat null as "skip cleanup this sync"
 * (do not treat as vanish), so a failed request never triggers data deletion.
 */
internal suspend fun EnvelopeRepository.fetchUidSetOrNull(
    accountName: String,
    folderName: String,
): MsgUIDSetApiModel? {
    // Null is returned rather than an empty set, so a failed request stays distinguishable from a
    // folder that really has no UIDs.
    val msgUIDSetApiModel: MsgUIDSetApiModel = try {
        // Decoding failures surface here as well as network errors, so a malformed answer also
        // yields null.
        envelopeService.uidsByFolder(accountName, folderName)
    }
    catch (e: Throwable) {
        Log.w(
            "EnvelopeRepo",
            "handleFolderDelta: /msguids verify failed — SKIPPING vanished deletes to avoid data loss",
            e
        )
        return null
    }

    return msgUIDSetApiModel
}
