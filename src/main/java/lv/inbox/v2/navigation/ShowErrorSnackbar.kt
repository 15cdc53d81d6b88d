/*
 * Shows the pending error in a snackbar and then clears it from the view model; it does nothing
 * for empty messages or messages containing UID_SET_ERROR.
 */
package lv.inbox.v2.navigation

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import lv.inbox.mailapp.R
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.ui.components.UID_SET_ERROR

internal suspend fun showErrorSnackbar(
    snackbarHostState: SnackbarHostState,
    context: Context,
    envelopeViewModel: EnvelopeListViewModel,
    errorMessage: State<String>,
) {
    if (
        errorMessage.value.isNotEmpty() &&
        !errorMessage.value.contains(UID_SET_ERROR)
    ) {
        // Only the exact text "No internet connection" is swapped for the localized string
        // resource.
        val displayMessage = if (errorMessage.value == "No internet connection") {
            context.getString(R.string.no_internet_connection)
        } else {
            errorMessage.value
        }
        snackbarHostState.showSnackbar(displayMessage)
        // showSnackbar suspends until the snackbar is dismissed, so the error is cleared only
        // after the user has seen it.
        envelopeViewModel.clearError()
    }
}
