/*
 * A callable action that empties the shared file selection first and then runs the supplied
 * refresh callback.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState
import lv.inbox.v2.webdav.data.WebDavItem

internal class ClearSelectionAndRefresh(
    private val onRefresh: () -> Unit,
    private val selectedFiles: MutableState<Set<WebDavItem>>
) : Function0<Unit> {
    override fun invoke() {
        selectedFiles.value = emptySet()
        onRefresh()
    }
}
