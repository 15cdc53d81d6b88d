/*
 * Starts the add-account flow: it flags the authentication view model to add a new account, hides
 * the profile bottom sheet and then navigates to the authentication screen.
 */
package lv.inbox.v2.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import lv.inbox.v2.login.AuthenticationViewModel

internal class OpenAuthenticationScreen(
    private val authenticationViewModel: AuthenticationViewModel,
    private val navController: NavHostController,
    private val showProfileBottomSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        authenticationViewModel.addNewAccount.value = true
        showProfileBottomSheet.value = false
        // The flag above is set before navigating, so it is already true when the authentication
        // screen is reached.
        navController.navigate("${Screen.AuthenticationScreen.route}?shouldAutoLogin=false")
    }
}
