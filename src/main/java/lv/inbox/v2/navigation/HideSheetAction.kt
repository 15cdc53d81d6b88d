/*
 * Closes the mark-as sheet by clearing the shared state that controls its visibility.
 */
package lv.inbox.v2.navigation

import androidx.compose.runtime.MutableState

internal class HideSheetAction(
    private val markAsSheetStateShow: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        markAsSheetStateShow.value = false
    }
}
