/*
 * Shows the browser's snackbars from a shared SnackbarHostState, lifted by the navigation bar
 * inset plus a fixed 72dp.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding

internal class BrowserSnackbarContent(
    private val snackbarHostState: SnackbarHostState,
    private val navBarInset: Dp
) {
    @Composable
    operator fun invoke() {
        // With a 24dp navigation bar inset, the host sits 96dp above the bottom edge.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.padding(bottom = (navBarInset + 72.dp))
        )
    }
}
