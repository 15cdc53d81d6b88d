/*
 * Resets the rename text to empty, which also hides RenameClearButton on its next recomposition.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState

internal class RenameClearAction(
    private val newName: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        newName.value = ""
    }

}
