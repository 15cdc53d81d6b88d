/*
 * Answers yes or no about an envelope's flag int by masking bits; label bits run from 32 for
 * LABEL1 to 4096 for LABEL8.
 */
package lv.inbox.v2.messagelist.model

/** Reads the flag bits of an envelope. */
object Envelope {
    /** Flag names to their bits; label N of the user's labels is "LABELN". */
    val flagmaps: Map<String, Int> =
        MessageFlag.entries.associate { it.name to it.bit } +
            (1..8).associate { "LABEL$it" to (1 shl (4 + it)) }

    /**
     * Precedence groups this as (flags and bit) != 0, so any shared bit makes it true.
     */
    fun isFlagContains(flags: Int, bit: Int): Boolean = flags and bit != 0

    fun isImportant(flags: Int): Boolean = isFlagContains(flags, MessageFlag.Flagged.bit)

    fun isUnseen(flags: Int): Boolean = !isFlagContains(flags, MessageFlag.Seen.bit)
}
