/*
 * Dismisses the log-out dialog by clearing the shared flag that controls its visibility.
 */
package lv.inbox.v2.navigation

import androidx.compose.runtime.MutableState

internal class CloseLogOutDialog(
    private val showLogOutDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLogOutDialog.value = false
    }
}
