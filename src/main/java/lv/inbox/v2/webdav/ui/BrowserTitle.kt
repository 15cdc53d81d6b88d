/*
 * Builds the one-line top bar title. It shows the selected item count while any item is selected.
 * Otherwise it shows the username at the root or the current folder's name deeper in, falling back
 * to a fixed label when that text is empty.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import lv.inbox.mailapp.R
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.viewmodel.BrowserState

@Composable
internal fun BrowserTitle(isRootFolder: Boolean, state: BrowserState, selectedFiles: MutableState<Set<WebDavItem>>) {
    // The checks run in the same order as the navigation icon's, so the title and the icon switch
    // modes together.
    val topBarText = when {
        selectedFiles.value.isNotEmpty() -> stringResource(id = R.string.webdav_selected_count, selectedFiles.value.size)
        isRootFolder -> state.username.ifEmpty { stringResource(id = R.string.webdav_files) }
        else -> state.currentFolder.name.ifEmpty {
            stringResource(id = R.string.webdav_files)
        }
    }
    // Ellipsis with one line keeps long names from wrapping the top bar.
    Text(
        topBarText,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.titleMedium
    )
}
