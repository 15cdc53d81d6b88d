/*
 * Identifies the three recipient rows: To, Cc and Bcc.
 */
package lv.inbox.v2.compose.data

enum class EmailType { TO, CC, BCC }
