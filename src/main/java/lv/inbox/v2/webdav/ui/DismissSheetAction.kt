/*
 * Hides the item-actions sheet in a coroutine on the given scope, then clears the item the sheet
 * was showing.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lv.inbox.v2.webdav.data.WebDavItem

@OptIn(ExperimentalMaterial3Api::class)
internal class DismissSheetAction(
    private val scope: CoroutineScope,
    private val itemActionsSheetState: SheetState,
    private val moreSheetItem: MutableState<WebDavItem?>
) : Function0<Unit> {
    /**
     * The completion handler also runs if the hide is cancelled, and the isVisible check then
     * keeps the item while the sheet still shows.
     */
    override fun invoke() {
        // Clear the item only once the sheet has actually finished hiding.
        scope.launch { itemActionsSheetState.hide() }
            .invokeOnCompletion { if (!itemActionsSheetState.isVisible) moreSheetItem.value = null }
    }
}
