package lv.inbox.v2.navigation

import androidx.compose.runtime.MutableState

/**
 * Callback that sets the shared showProfileBottomSheet flag to true; calling it again changes
 * nothing.
 */
private class ShowProfileBottomSheetAction(
    private val showProfileBottomSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showProfileBottomSheet.value = true
    }
}
