/*
 * Invoking this callback sets the shared empty-subject state back to false.
 */
package lv.inbox.v2.compose.ui

import androidx.compose.runtime.MutableState

class ClearEmptySubject(
    private val emptySubject: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        emptySubject.value = false
    }
}
