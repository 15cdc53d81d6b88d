package lv.inbox.v2.navigation

import androidx.compose.runtime.MutableState

private class HideMoveToSheetAction(
    private val moveToSheetStateShowDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only hides the sheet; it leaves the selected messages untouched.
        moveToSheetStateShowDelegate.value = false
    }
}
