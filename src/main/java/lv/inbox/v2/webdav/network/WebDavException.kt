/*
 * Sealed, so a when can cover every case. Network keeps the original cause and its message.
 * FileAlreadyExists carries the marker text the upload rows use as their error.
 */
package lv.inbox.v2.webdav.network

/** Failures of WebDAV calls, mapped to messages by the view model. */
sealed class WebDavException(message: String? = null, cause: Throwable? = null) : Exception(message, cause) {
    class Network(cause: Throwable) : WebDavException(cause.message, cause)

    object Authentication : WebDavException("Authentication failed")

    object AccessDenied : WebDavException("Access denied")

    class Http(val code: Int) : WebDavException("HTTP $code")

    class FileAlreadyExists(val fileName: String) : WebDavException("FILE_ALREADY_EXISTS")
}
