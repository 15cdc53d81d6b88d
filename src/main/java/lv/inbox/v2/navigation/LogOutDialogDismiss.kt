package lv.inbox.v2.navigation

import androidx.compose.runtime.MutableState

internal class LogOutDialogDismiss(
    private val showLogOutDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only hides the dialog. No log-out or account state is touched.
     */
    override fun invoke() {
        showLogOutDialogDelegate.value = false
    }
}
