/*
 * Opens the more menu by setting a shared Compose state flag when invoked.
 */
package lv.inbox.v2.message.ui

import androidx.compose.runtime.MutableState

internal class ShowMoreMenuAction(
    private val showMoreMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Writing the state triggers recomposition of its readers; this action never resets the
        // flag to false.
        showMoreMenu.value = true
    }
}
