/*
 * Each action object carries its own name as its options string.
 */
package lv.inbox.v2.navigation

/** The actions of the options bar shown while envelopes are selected. */
sealed class MessageOptions(val options: String) {
    object MoveTo : MessageOptions("MoveTo")
    object MarkAs : MessageOptions("MarkAs")
    object Delete : MessageOptions("Delete")
}
