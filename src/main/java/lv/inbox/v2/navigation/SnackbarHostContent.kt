/*
 * Composable content that draws a snackbar host for the given state and raises it above the system
 * navigation bar.
 */
package lv.inbox.v2.navigation

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("FunctionNaming")
internal class SnackbarHostContent(
    private val snackbarHostState: SnackbarHostState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Bottom inset of the system navigation bar, read from the window insets on each
        // composition.
        val navigationBarBottom =
            WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.padding(bottom = navigationBarBottom + 72.dp),
            snackbar = { snackbarData -> Snackbar(snackbarData = snackbarData) },
        )
    }
}
