package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState
import lv.inbox.v2.webdav.data.WebDavItem

internal class StopShareAction(
    private val first: WebDavItem,
    private val onStopShare: (WebDavItem) -> Unit,
    private val selectedFiles: MutableState<Set<WebDavItem>>,
) : () -> Unit {
    /**
     * Acts on first alone, then clears the whole selection.
     */
    override fun invoke() {
        onStopShare(first)
        selectedFiles.value = emptySet()
    }
}
