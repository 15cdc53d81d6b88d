/*
 * Like ClearValidateFrom, invoking it sets the shared validate-from state to false.
 */
package lv.inbox.v2.compose.ui

import androidx.compose.runtime.MutableState

class ClearValidateFromAgain(
    private val validateFrom: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        validateFrom.value = false
    }
}
