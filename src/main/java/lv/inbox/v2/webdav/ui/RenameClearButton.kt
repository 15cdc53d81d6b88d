/*
 * Clear icon for the rename field, shown only while it holds text and wired to RenameClearAction
 * on the same state.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun RenameClearButton(newName: MutableState<String>) {
    // Only offer clearing when there is text to clear
    if (newName.value.isNotEmpty()) {
        IconButton(
            onClick = remember { RenameClearAction(newName) },
            content = { Icon(Icons.Filled.Clear, contentDescription = null) },
        )
    }
}
