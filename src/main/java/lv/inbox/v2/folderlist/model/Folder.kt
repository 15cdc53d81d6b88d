/*
 * Gives the system folders by their full server names and maps a full name to the text shown for
 * it. Only exact matches are translated, so any other path, even a subfolder such as
 * "INBOX/Sent/old", shows as its raw full name.
 */
package lv.inbox.v2.folderlist.model

import android.content.Context
import lv.inbox.mailapp.R

/** The system folders and their shown names. */
object Folder {
    const val INBOX = "INBOX"
    /**
     * Case matters: displayName and blacklistFolderRecent compare these strings by equality.
     */
    const val SENT = "INBOX/Sent"
    const val DRAFT = "INBOX/draft"
    const val SPAM = "INBOX/spam"
    const val TRASH = "INBOX/trash"
    /**
     * FolderDao's delete query spells out the same string to keep this row.
     */
    const val OUTBOX = "INBOX/outbox"

    /** The shown name of a folder: system folders translated, others as named. */
    fun displayName(folder: String, context: Context): String =
        when (folder) {
            INBOX -> context.getString(R.string.folder_inbox)
            SENT -> context.getString(R.string.folder_sent)
            DRAFT -> context.getString(R.string.folder_draft)
            SPAM -> context.getString(R.string.folder_spam)
            TRASH -> context.getString(R.string.folder_trash)
            OUTBOX -> context.getString(R.string.folder_outbox)
            else -> folder
        }
}
