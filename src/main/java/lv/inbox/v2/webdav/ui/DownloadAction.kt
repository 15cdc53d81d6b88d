/*
 * Wraps a download callback as a no-argument action that passes its fixed item to onDownload and
 * then empties the shared selection.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState
import lv.inbox.v2.webdav.data.WebDavItem

internal class DownloadAction(
    private val onDownload: (WebDavItem) -> Unit,
    private val item: WebDavItem,
    private val selectedFiles: MutableState<Set<WebDavItem>>
) : Function0<Unit> {
    override fun invoke() {
        onDownload(item)
        selectedFiles.value = setOf<WebDavItem>()
    }
}
