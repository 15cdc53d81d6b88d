/*
 * Chooses the search field's leading icon from state.isSearchingServer. When the flag is true it
 * shows a small progress spinner, and when it is false it shows the search glyph. The icon updates
 * on recomposition whenever the flag changes.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import lv.inbox.v2.webdav.viewmodel.BrowserState

internal class SearchIndicator(private val state: BrowserState) {
    // Shows a spinner while the server search runs, otherwise the search icon.
    @Composable
    operator fun invoke() {
        if (state.isSearchingServer) {
            // Sized at 20dp with a 2dp stroke so the spinner stays small in the icon slot.
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            Icon(imageVector = Icons.Default.Search, contentDescription = "Search")
        }
    }

}
