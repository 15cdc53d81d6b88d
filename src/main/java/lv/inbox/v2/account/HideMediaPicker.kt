/*
 * Invoking this sets the shared showMediaPicker state to false and does nothing else.
 */
package lv.inbox.v2.account

import androidx.compose.runtime.MutableState

internal class HideMediaPicker(private val showMediaPicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showMediaPicker.value = false
    }
}
