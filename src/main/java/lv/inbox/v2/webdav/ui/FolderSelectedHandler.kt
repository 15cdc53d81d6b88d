/*
 * Closes the drawer, then passes the chosen folder to the domain callback.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lv.inbox.v2.webdav.data.WebDavItem

internal class FolderSelectedHandler(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val onDomainFolderSelected: (WebDavItem) -> Unit,
) : (WebDavItem) -> Unit {

    override fun invoke(folder: WebDavItem) {
        // close suspends until the drawer has closed, so the folder callback runs only afterward.
        scope.launch {
            drawerState.close()
            onDomainFolderSelected(folder)
        }
    }
}
