/*
 * Invoking this callback sets the shared validate-from state back to false.
 */
package lv.inbox.v2.compose.ui

import androidx.compose.runtime.MutableState

class ClearValidateFrom(
    private val validateFrom: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        validateFrom.value = false
    }
}
