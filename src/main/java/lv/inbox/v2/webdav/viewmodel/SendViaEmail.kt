/*
 * Prepares a WebDAV item for email and emits one compose request: a share link for directories and
 * large files, or a file-URI attachment otherwise. Any exception is logged and handed to emitError
 * rather than propagated. This includes the one raised when no local file is found.
 */
package lv.inbox.v2.webdav.viewmodel

import android.net.Uri
import android.util.Log
import java.io.IOException
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.network.WebDavException

internal suspend fun WebDavViewModel.sendViaEmail(item: WebDavItem) {
    try {
        val filePath =
            when {
                // A null contentLength counts as 0, so files of unknown size are attached. A size
                // exactly equal to the limit already takes the link route.
                item.isDirectory || (item.contentLength ?: 0L) >= WebDavViewModel.EMAIL_ATTACHMENT_SIZE_LIMIT -> {
                    val link = client.enableShare(item.path)
                    refresh(silent = true)
                    _composeRequests.emit(
                        WebDavViewModel.ComposeRequest.Link(
                            link,
                            item.filename,
                            !item.isDirectory
                        )
                    )
                    // Returning here skips the attachment step below.
                    return
                }
                else -> {
                    val cached = storage.get(item.path)
                    if (cached != null) {
                        cached
                    } else {
                        // On a cache miss, storage is read again after the download. A null result
                        // there ends in the exception below.
                        client.downloadFile(item.path)
                        storage.get(item.path)
                    }
                }
            }

        // A null storage entry or a null file leaves pathString null, which triggers the throw.
        val pathString = filePath?.file?.let { Uri.fromFile(it).toString() }
        pathString?.let {
            _composeRequests.emit(WebDavViewModel.ComposeRequest.Attachment(it))
        } ?: throw WebDavException.Network(IOException("File unavailable for attachment"))
    } catch (e: Exception) {
        Log.e("WebDavViewModel", "Error preparing send via email", e)
        emitError(e)
    }
}
