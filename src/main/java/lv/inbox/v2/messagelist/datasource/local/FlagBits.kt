/*
 * Tests an integer flags value against a single bit mask.
 */
package lv.inbox.v2.messagelist.datasource.local

fun Int.hasFlag(bit: Int): Boolean = this and bit != 0
