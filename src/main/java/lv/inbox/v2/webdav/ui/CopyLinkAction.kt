package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState
import lv.inbox.v2.webdav.data.WebDavItem

internal class CopyLinkAction(
    private val onCopyLink: (WebDavItem) -> Unit,
    private val item: WebDavItem,
    private val selectedFiles: MutableState<Set<WebDavItem>>
) : Function0<Unit> {
    /**
     * The selection is cleared only after onCopyLink returns, so a throwing callback leaves it
     * intact.
     */
    override fun invoke() {
        onCopyLink(item)
        selectedFiles.value = setOf<WebDavItem>()
    }
}
