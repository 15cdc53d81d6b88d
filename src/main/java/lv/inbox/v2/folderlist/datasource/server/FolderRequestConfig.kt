/*
 * Builds the request URL strings for the folder list, folder changes and per-device notification
 * settings, all on one fixed host. Each function drops its arguments into the path exactly as
 * given, with no encoding, so callers pass names already in the form the path needs. The functions
 * hold no state and can be called in any order.
 */
package lv.inbox.v2.folderlist.datasource.server

object FolderRequestConfig {
    fun getFolderListUrl(accountName: String): String =
        "https://api.provider.example/mailbox/$accountName/folders"

    /**
     * The new folder is created inside INBOX ("%2F" is an encoded "/").
     */
    fun createFolder(accountName: String, newFolderName: String): String =
        "https://api.provider.example/mailbox/$accountName/folders/INBOX%2F$newFolderName"

    /**
     * Returns the same string as turnOffNotificationToFolder for the same deviceId; only
     * turnOnNotificationToFolder adds a folder segment.
     */
    fun getFolderNotificationStatus(deviceId: String): String =
        "https://api.provider.example/tokens/blacklist/devices/$deviceId"

    fun turnOffNotificationToFolder(deviceId: String): String =
        "https://api.provider.example/tokens/blacklist/devices/$deviceId"

    fun turnOnNotificationToFolder(deviceId: String, folderFullName: String): String =
        "https://api.provider.example/tokens/blacklist/devices/$deviceId/$folderFullName"

    /**
     * This is the only URL here under the v2 path, and purge comes after the folder segment.
     */
    fun purgeFolder(accountName: String, folderFullName: String): String =
        "https://api.provider.example/v2/mailbox/$accountName/folders/$folderFullName/purge"

    /**
     * For equal arguments, this returns the same string as deleteFolder and getFolderInfo; the new
     * name is not part of this URL.
     */
    fun renameFolder(accountName: String, oldFolderFullName: String): String =
        "https://api.provider.example/mailbox/$accountName/folders/$oldFolderFullName"

    fun deleteFolder(accountName: String, folderFullName: String): String =
        "https://api.provider.example/mailbox/$accountName/folders/$folderFullName"

    fun getFolderInfo(accountName: String, folderFullName: String): String =
        "https://api.provider.example/mailbox/$accountName/folders/$folderFullName"

    /**
     * For example, account a and folder f give .../mailbox/a/folders/f/_recent.
     */
    fun clearRecent(accountName: String, folderFullName: String): String =
        "https://api.provider.example/mailbox/$accountName/folders/$folderFullName/_recent"
}
