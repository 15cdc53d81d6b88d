/*
 * Draws a clear icon in the search field's trailing slot whenever state.searchText is non-empty.
 * Tapping the icon sends an empty string to onSearchChange. The field then shows nothing once the
 * caller has written that empty string back into state.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import lv.inbox.v2.webdav.viewmodel.BrowserState

internal class ClearSearchButton(private val state: BrowserState, private val onSearchChange: (String) -> Unit) {
    // Only shown while there is search text to clear.
    @Composable
    operator fun invoke() {
        if (state.searchText.isNotEmpty()) {
            // Keyed on the callback, so the same action object is reused across recompositions
            // until a new callback arrives.
            val onClear = remember(onSearchChange) { ClearSearchAction(onSearchChange) }
            IconButton(onClick = onClear) {
                Icon(imageVector = Icons.Default.Clear, contentDescription = "Clear")
            }
        }
    }

}
