/*
 * Opens the more sheet for the item given at construction. A null item leaves the sheet state
 * unchanged.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState
import lv.inbox.v2.webdav.data.WebDavItem

internal class ShowMoreSheetAction(
    private val first: WebDavItem?,
    private val moreSheetItem: MutableState<WebDavItem?>,
) : () -> Unit {
    override fun invoke() {
        first?.let { moreSheetItem.value = it }
    }
}
