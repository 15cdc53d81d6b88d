/*
 * Holds the asset-relative paths that WebDavActionIcon takes as assetPath, split into a bar set
 * and a sheet set of eight icons each.
 */
package lv.inbox.v2.webdav.ui

/**
 * Asset paths of the WebDAV action icons: `webdav_icons/ic_bar_*` and `webdav_icons/ic_sheet_*`.
 */
object WebDavIcons {
    /**
     * Paths carry no assets/ prefix because WebDavActionIcon prepends the asset URI root; each one
     * must match a file under assets/webdav_icons, or that icon fails to load.
     */
    const val BAR_DOWNLOAD = "webdav_icons/ic_bar_download.svg"
    const val BAR_STOP = "webdav_icons/ic_bar_stop.svg"
    const val BAR_SHARE = "webdav_icons/ic_bar_share.svg"
    const val BAR_EMAIL = "webdav_icons/ic_bar_email.svg"
    const val BAR_MOVE = "webdav_icons/ic_bar_move.svg"
    const val BAR_COPY = "webdav_icons/ic_bar_copy.svg"
    const val BAR_DELETE = "webdav_icons/ic_bar_delete.svg"
    const val BAR_MORE = "webdav_icons/ic_bar_more.svg"

    /**
     * Covers the same seven actions as the bar set, with RENAME in place of MORE.
     */
    const val SHEET_MOVE = "webdav_icons/ic_sheet_move.svg"
    const val SHEET_COPY = "webdav_icons/ic_sheet_copy.svg"
    const val SHEET_DELETE = "webdav_icons/ic_sheet_delete.svg"
    const val SHEET_RENAME = "webdav_icons/ic_sheet_rename.svg"
    const val SHEET_DOWNLOAD = "webdav_icons/ic_sheet_download.svg"
    const val SHEET_SHARE = "webdav_icons/ic_sheet_share.svg"
    const val SHEET_EMAIL = "webdav_icons/ic_sheet_email.svg"
    const val SHEET_STOP = "webdav_icons/ic_sheet_stop.svg"
}
