/*
 * Builds a click handler that leaves the compose screen directly. It closes the back-press dialog,
 * hides the keyboard, marks the view model as out of compose, flags the previous screen and then
 * pops the back stack.
 */
package lv.inbox.v2.compose.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.navigation.NavController
import lv.inbox.v2.compose.data.ComposeViewModel

object NavigateBackAction {
    operator fun invoke(
        keyboard: SoftwareKeyboardController?,
        composeViewModel: ComposeViewModel,
        navController: NavController,
        onBackPressDialogShow: MutableState<Boolean>
    ): () -> Unit =
        {
            onBackPressDialogShow.value = false
            keyboard?.hide()
            composeViewModel.setIsOutOfComposeView(true)
            // Let the previous screen know it was returned to from compose
            navController.previousBackStackEntry
                ?.savedStateHandle
                ?.set("returned_from_compose", true)
            navController.popBackStack()
        }
}
