/*
 * Carries out a confirmed log-out: it sends the log-out event to the authentication view model,
 * marks the account as switched and closes the confirmation dialog.
 */
package lv.inbox.v2.navigation

import androidx.compose.runtime.MutableState
import lv.inbox.v2.login.AuthenticationEvents
import lv.inbox.v2.login.AuthenticationViewModel

internal class ConfirmLogOut(
    private val authenticationViewModel: AuthenticationViewModel,
    private val accountSwitched: MutableState<Boolean>,
    private val showLogOutDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        authenticationViewModel.onAuthenticationEvents(
            password = "",
            event = AuthenticationEvents.OnLogOut,
            partialAsJwt = "",
        )
        // This only writes the two shared flags; code observing accountSwitched reacts to it.
        accountSwitched.value = true
        showLogOutDialog.value = false
    }
}
