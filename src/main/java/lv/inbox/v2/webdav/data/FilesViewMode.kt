/*
 * Maps a stored name back to a view mode, defaulting to ROWS.
 */
package lv.inbox.v2.webdav.data

enum class FilesViewMode {
    ROWS,
    GRID;

    companion object {
        fun fromName(name: String?): FilesViewMode {
            return entries.firstOrNull { mode -> mode.name == name } ?: ROWS
        }
    }
}
