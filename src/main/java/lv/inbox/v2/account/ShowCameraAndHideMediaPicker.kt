/*
 * Invoking this calls onShowCameraClick first and then sets the shared showMediaPicker state to
 * false, in that order.
 */
package lv.inbox.v2.account

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal class ShowCameraAndHideMediaPicker(
    private val onShowCameraClick: () -> Unit,
    private val showMediaPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onShowCameraClick()
        showMediaPicker.value = false
    }
}
