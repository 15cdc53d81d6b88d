/*
 * Closes the profile bottom sheet by setting its shared visibility flag to false.
 */
package lv.inbox.v2.navigation

import androidx.compose.runtime.MutableState

private class HideProfileBottomSheet(
    private val showProfileBottomSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showProfileBottomSheet.value = false
    }
}
