/*
 * A zero-argument action that shows the bottom sheet by setting its flag to true.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState

internal class ShowBottomSheetAction(private val showBottomSheet: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showBottomSheet.value = true }
}
