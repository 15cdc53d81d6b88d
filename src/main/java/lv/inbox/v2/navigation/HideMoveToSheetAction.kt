/*
 * Callback that sets the shared moveToSheetStateShow flag to false; repeated calls change nothing.
 */
package lv.inbox.v2.navigation

import androidx.compose.runtime.MutableState

private class HideMoveToSheetAction(
    private val moveToSheetStateShow: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        moveToSheetStateShow.value = false
    }
}
