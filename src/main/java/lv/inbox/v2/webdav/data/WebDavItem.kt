/*
 * Holds one parsed WebDAV entry, whose derived properties use the path as id, take the filename
 * from the last path segment when the name is blank, and flag images by content type.
 */
package lv.inbox.v2.webdav.data

import kotlinx.datetime.Instant

data class WebDavItem(
    val name: String,
    val isDirectory: Boolean,
    val path: String,
    val contentLength: Long?,
    val contentType: String?,
    val lastModified: Instant,
    val creationDate: Instant?,
    val quotaUsed: Long?,
    val quotaAvailable: Long?,
    val isShared: Boolean = false,
) {
    val id: String
        get() = path

    val filename: String
        get() = name.ifBlank { path.substringAfterLast('/') }

    val size: Long?
        get() = contentLength

    val isImage: Boolean
        get() = !isDirectory && contentType?.startsWith("image/") == true
}
