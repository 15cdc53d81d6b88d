/*
 * Invoking this callback sets the shared document-click state to true, every time.
 */
package lv.inbox.v2.compose.ui

import androidx.compose.runtime.MutableState

class DocumentClickFlag(
    private val onDocumentClick: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onDocumentClick.value = true
    }
}
