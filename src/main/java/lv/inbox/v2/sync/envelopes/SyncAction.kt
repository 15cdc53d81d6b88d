/*
 * These codes are stored, so changing a number breaks rows already queued.
 */
package lv.inbox.v2.sync.envelopes

/** Queued mail actions; `code` is what the sync-queue table stores. */
enum class SyncAction(val code: Int) {
    ACTION_DELETE(1),
    ACTION_MOVE(2),
}
