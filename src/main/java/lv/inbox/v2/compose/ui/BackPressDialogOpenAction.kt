/*
 * Callable action that sets the shared back-press dialog flag to true so the dialog is shown.
 */
package lv.inbox.v2.compose.ui

import androidx.compose.runtime.MutableState

class BackPressDialogOpenAction(private val onBackPressDialogShow: MutableState<Boolean>) :
    () -> Unit {
    override operator fun invoke() {
        onBackPressDialogShow.value = true
    }
}
