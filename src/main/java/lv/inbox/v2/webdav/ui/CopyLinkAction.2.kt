package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState
import lv.inbox.v2.webdav.data.WebDavItem

internal class CopyLinkAction(
    private val first: WebDavItem?,
    private val onCopyLink: (WebDavItem) -> Unit,
    private val selectedFiles: MutableState<Set<WebDavItem>>,
) : () -> Unit {
    override fun invoke() {
        // A null first skips the copy yet still clears the selection.
        first?.let(onCopyLink)
        selectedFiles.value = emptySet()
    }
}
