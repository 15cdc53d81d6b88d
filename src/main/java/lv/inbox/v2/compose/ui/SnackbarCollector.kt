/*
 * Shows each string collected from a flow as a snackbar; emit suspends until that snackbar is
 * dismissed.
 */
package lv.inbox.v2.compose.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

class SnackbarCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
