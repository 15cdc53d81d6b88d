/*
 * Shares WebDAV files through the system chooser. Each non-directory item is resolved to a local
 * file, either from storage or by downloading it, and is wrapped in a FileProvider content URI
 * under the "<package>.fileprovider" authority. Any failure along the way goes to vm.emitError.
 */
package lv.inbox.v2.webdav.viewmodel

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import lv.inbox.v2.webdav.data.WebDavItem

/** Shares the files themselves (their local copies, downloaded first where missing) through the chooser. */
internal suspend fun Context.shareFilesAction(items: List<WebDavItem>, vm: WebDavViewModel) {
    try {
        val uris = ArrayList<Uri>()
        for (item in items.filterNot { it.isDirectory }) {
            // A stored copy is used when storage has one; otherwise the file is downloaded first,
            // so sharing can wait on the network.
            val local = vm.storage.get(item.path) ?: vm.client.downloadFile(item.path)
            uris += FileProvider.getUriForFile(this, "$packageName.fileprovider", local.file)
        }
        // When the selection holds only directories, or is empty, this returns without opening
        // anything.
        if (uris.isEmpty()) return
        // One URI is sent with ACTION_SEND and a single stream; two or more are sent with
        // ACTION_SEND_MULTIPLE and the list.
        val intent = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        }
        intent.type = "*/*"
        // This flag lets the receiving app read the content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK lets the chooser start even when this Context is not an Activity.
        startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        vm.emitError(e)
    }
}
