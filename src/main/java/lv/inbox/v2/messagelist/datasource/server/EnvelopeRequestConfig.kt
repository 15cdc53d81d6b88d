/*
 * Builds REST endpoint URLs for mailbox operations on one fixed host by putting the account and
 * folder names into fixed paths. Neither name is escaped here, so any encoding has to be present
 * in the argument already.
 */
package lv.inbox.v2.messagelist.datasource.server

object EnvelopeRequestConfig {
    /**
     * Returns the same msguids path as uidsByFolder.
     */
    fun messagesByMsgUIDs(
        accountName: String,
        folderName: String,
    ): String = "https://api.provider.example/mailbox/$accountName/folders/$folderName/msguids"

    /**
     * Uses the v2 messages path, whereas updateMessageFlags uses the messages path without a
     * version segment.
     */
    fun messageSearchByQuery(
        accountName: String,
        folderName: String,
    ): String = "https://api.provider.example/v2/mailbox/$accountName/folders/$folderName/messages"

    fun uidsByFolder(
        accountName: String,
        folderName: String,
    ): String = "https://api.provider.example/mailbox/$accountName/folders/$folderName/msguids"

    fun qsync(
        accountName: String,
        folderName: String,
    ): String = "https://api.provider.example/mailbox/$accountName/folders/$folderName/_qsync"

    fun updateMessageFlags(accountName: String, folderName: String): String {
        return "https://api.provider.example/mailbox/$accountName/folders/$folderName/messages"
    }

    fun moveMessages(
        accountName: String,
        folderName: String,
    ): String = "https://api.provider.example/mailbox/$accountName/folders/$folderName/messages/_move"

    /**
     * Takes no folder, so the search path is scoped to the whole account.
     */
    fun advancedSearch(accountName: String): String = "https://api.provider.example/v2/mailbox/$accountName/search"
}
