/*
 * Single-bit values, each a distinct power of two, combined by OR.
 */
package lv.inbox.v2.messagelist.model

/** Bits of an envelope's `flags`. */
enum class MessageFlag(val bit: Int) {
    Answered(1),
    Seen(2),
    Flagged(4),
    Deleted(8),
    Draft(16),
}
