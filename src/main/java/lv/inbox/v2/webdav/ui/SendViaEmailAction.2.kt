package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState
import lv.inbox.v2.webdav.data.WebDavItem

internal class SendViaEmailAction(
    private val first: WebDavItem?,
    private val onSendViaEmail: (WebDavItem) -> Unit,
    private val selectedFiles: MutableState<Set<WebDavItem>>,
) : () -> Unit {
    override fun invoke() {
        // A null first sends nothing but still clears the selection.
        first?.let(onSendViaEmail)
        selectedFiles.value = emptySet()
    }
}
