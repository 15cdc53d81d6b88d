package lv.inbox.v2.navigation

import androidx.compose.runtime.MutableState

internal class LogOutDialogDismiss(
    private val showLogOutDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only hides the dialog. No log-out or account state is touched.
     */
    override fun invoke() {
        showLogOutDialog.value = false
    }
}
