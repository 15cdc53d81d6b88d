package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState
import lv.inbox.v2.webdav.data.WebDavItem

internal class CopyLinkAction(
    private val onCopyLink: (WebDavItem) -> Unit,
    private val item: WebDavItem?,
    private val selectedFiles: MutableState<Set<WebDavItem>>
) : Function0<Unit> {
    /** Selection-bar form: acts on the first selected item (a null one only clears the selection). */
    constructor(
        first: WebDavItem?,
        onCopyLink: (WebDavItem) -> Unit,
        selectedFiles: MutableState<Set<WebDavItem>>,
    ) : this(onCopyLink, first, selectedFiles)

    /**
     * The selection is cleared only after onCopyLink returns, so a throwing callback leaves it
     * intact.
     */
    override fun invoke() {
        item?.let(onCopyLink)
        selectedFiles.value = setOf<WebDavItem>()
    }
}
