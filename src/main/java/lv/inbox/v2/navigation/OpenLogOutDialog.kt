/*
 * Opens the log-out dialog by setting the shared flag that controls its visibility.
 */
package lv.inbox.v2.navigation

import androidx.compose.runtime.MutableState

private class OpenLogOutDialog(
    private val showLogOutDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLogOutDialog.value = true
    }
}
