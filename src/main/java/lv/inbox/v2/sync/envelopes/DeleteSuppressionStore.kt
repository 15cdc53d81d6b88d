/*
 * Keeps a concurrent set of suppressed message UIDs for each account and folder key. suppress adds
 * to it and release removes from it. Reads return a copy, so callers don't see later changes.
 * Releasing UIDs that aren't held does nothing, and an emptied set stays in the map.
 */
package lv.inbox.v2.sync.envelopes

import java.util.concurrent.ConcurrentHashMap

/**
 * Messages deleted on screen whose delete has not reached the server yet (the undo window):
 * sync must not bring them back.
 */
object DeleteSuppressionStore {
    private val suppressed = ConcurrentHashMap<String, MutableSet<Long>>()

    private fun key(account: String, folder: String) = "$account|$folder"

    fun suppress(account: String, folder: String, msguids: Collection<Long>) {
        suppressed.getOrPut(key(account, folder)) { ConcurrentHashMap.newKeySet() }.addAll(msguids)
    }

    fun release(account: String, folder: String, msguids: Collection<Long>) {
        suppressed[key(account, folder)]?.removeAll(msguids.toSet())
    }

    fun getSuppressedMsgUids(account: String, folder: String): Set<Long> =
        suppressed[key(account, folder)]?.toSet() ?: emptySet()
}
