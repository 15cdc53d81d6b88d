/*
 * Chooses the leading icon button of the file browser's top bar from the current selection and
 * folder depth. It cancels a selection, opens the navigation drawer at the root, or goes back one
 * level.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lv.inbox.mailapp.R
import lv.inbox.v2.webdav.data.WebDavItem

@Composable
internal fun BrowserNavigationIcon(
    selectedFiles: MutableState<Set<WebDavItem>>,
    isRootFolder: Boolean,
    handleNavigateBack: () -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
) {
    // The order of the branches matters: a non-empty selection wins even in the root folder, so
    // Cancel replaces the menu icon there.
    when {
        selectedFiles.value.isNotEmpty() ->
            IconButton(onClick = { selectedFiles.value = emptySet() }) {
                Icon(Icons.Default.Cancel, contentDescription = stringResource(id = R.string.cancel))
            }

        // DrawerState.open suspends, so it must be launched in the given scope.
        isRootFolder -> IconButton(onClick = { scope.launch { drawerState.open() } }) {
            Icon(Icons.Default.Menu, contentDescription = stringResource(id = R.string.menu))
        }

        else -> IconButton(onClick = handleNavigateBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(id = R.string.back))
        }
    }
}
