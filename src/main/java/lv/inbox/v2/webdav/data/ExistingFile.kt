package lv.inbox.v2.webdav.data

import java.io.File

/** A WebDAV file that is kept in local storage. */
data class ExistingFile(val file: File)
