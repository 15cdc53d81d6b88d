/*
 * Shows the WebDAV file browser with the view model, theme mode and account manager, plus a
 * navigation action built from the same controller that is also passed directly.
 */
package lv.inbox.v2.navigation.graph

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.webdav.ui.BrowserScreen
import lv.inbox.v2.webdav.viewmodel.WebDavViewModel

internal class FilesScreenContent(
    private val viewModel: WebDavViewModel,
    private val navController: NavHostController,
    private val themeMode: String,
    private val accountManager: AccountManagerSingleton
) {
    @Composable
    operator fun invoke(): Unit = BrowserScreen(
        viewModel, FilesScreenNavigationAction(navController), navController = navController, themeMode = themeMode, accountManager = accountManager
    )
}
