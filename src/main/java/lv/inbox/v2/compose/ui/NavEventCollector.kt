/*
 * Turns ComposeViewModel navigation events into a flow collector; only the Back event acts, and
 * every other event is ignored.
 */
package lv.inbox.v2.compose.ui

import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.navigation.NavController
import kotlinx.coroutines.flow.FlowCollector
import lv.inbox.v2.compose.data.ComposeViewModel

object NavEventCollector {
    operator fun invoke(
        navController: NavController,
        keyboard: SoftwareKeyboardController?
    ): FlowCollector<ComposeViewModel.NavEvent> =
        FlowCollector { event ->
            when (event) {
                is ComposeViewModel.NavEvent.Back -> {
                    // Let the previous screen know it was returned to from compose
                    navController.previousBackStackEntry
                        ?.savedStateHandle
                        ?.set("returned_from_compose", true)
                    // The flag is set before popping, because after the pop previousBackStackEntry
                    // no longer points at the screen being returned to.
                    navController.popBackStack()
                    keyboard?.hide()
                }
                else -> {}
            }
        }
}
