/*
 * Handler that sets the shared picker flag to true; AccountSheetMediaSelected sets it back to
 * false.
 */
package lv.inbox.v2.account

import androidx.compose.runtime.MutableState

private class AccountSheetShowMediaPicker(
    private val showMediaPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMediaPicker.value = true
    }
}
