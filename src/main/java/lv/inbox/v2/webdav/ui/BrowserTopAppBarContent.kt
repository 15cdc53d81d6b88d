/*
 * Builds the browser's centered top app bar. The same folder flag, state and selection go to
 * BrowserTitle for the title slot and to BrowserNavigationIcon for the navigation slot. The
 * coroutine scope, back handler and drawer state go only to the icon. The bar's container takes
 * the theme background colour instead of the default top bar colour.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.viewmodel.BrowserState

/**
 * CenterAlignedTopAppBar and its defaults are experimental Material3 APIs, so the class has to opt
 * in.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class BrowserTopAppBarContent(
    private val isRootFolder: Boolean,
    private val state: BrowserState,
    private val selectedFiles: MutableState<Set<WebDavItem>>,
    private val handleNavigateBack: () -> Unit,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState
) {
    /**
     * The MutableState itself is passed on, not its value, so both slots read the current
     * selection when they recompose.
     */
    @Composable
    operator fun invoke() {
        CenterAlignedTopAppBar(
            title = {
                BrowserTitle(
                    isRootFolder = isRootFolder,
                    state = state,
                    selectedFiles = selectedFiles
                )
            },
            navigationIcon = {
                BrowserNavigationIcon(
                    selectedFiles = selectedFiles,
                    isRootFolder = isRootFolder,
                    handleNavigateBack = handleNavigateBack,
                    scope = scope,
                    drawerState = drawerState
                )
            },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = MaterialTheme.colorScheme.background
            )
        )
    }
}
