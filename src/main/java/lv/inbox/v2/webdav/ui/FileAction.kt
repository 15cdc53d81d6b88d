/*
 * Holds the icon asset name, label text and click callback for one file action.
 */
package lv.inbox.v2.webdav.ui

data class FileAction(
    val iconAsset: String,
    val label: String,
    val onClick: () -> Unit,
)
