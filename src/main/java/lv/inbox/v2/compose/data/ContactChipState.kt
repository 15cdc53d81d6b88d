/*
 * Marks a recipient chip as either Pending or Ready.
 */
package lv.inbox.v2.compose.data

enum class ContactChipState { Pending, Ready }
