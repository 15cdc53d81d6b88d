/*
 * Shows each string emitted by a flow as a snackbar.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarMessageCollector(private val snackbarHostState: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // showSnackbar suspends until the snackbar is gone, so each following message waits its
        // turn.
        snackbarHostState.showSnackbar(value)
    }
}
