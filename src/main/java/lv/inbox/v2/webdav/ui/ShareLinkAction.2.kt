package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState
import lv.inbox.v2.webdav.data.WebDavItem

internal class ShareLinkAction(
    private val first: WebDavItem?,
    private val onShareLink: (WebDavItem) -> Unit,
    private val selectedFiles: MutableState<Set<WebDavItem>>,
) : () -> Unit {
    override fun invoke() {
        // A null first skips the callback but still clears the selection.
        first?.let(onShareLink)
        selectedFiles.value = emptySet()
    }
}
