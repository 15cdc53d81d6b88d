/*
 * Handles a return from the compose screen by notifying the view model and clearing the back-stack
 * flag.
 */
package lv.inbox.v2.navigation.graph

import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import lv.inbox.v2.compose.data.ComposeViewModel

internal fun handleReturnedFromCompose(
    composeViewModel: ComposeViewModel,
    entry: NavBackStackEntry,
    returnedFromCompose: State<Boolean>,
) {
    if (returnedFromCompose.value) {
        composeViewModel.setIsOutOfComposeView(true)
        // Writing false consumes the flag in the entry's saved state.
        entry.savedStateHandle["returned_from_compose"] = false
    }
}
