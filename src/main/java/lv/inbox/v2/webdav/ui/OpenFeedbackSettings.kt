/*
 * Closes the drawer and opens the feedback settings destination.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.material3.DrawerState
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenFeedbackSettings(private val scope: CoroutineScope, private val navController: NavController?, private val drawerState: DrawerState) : () -> Unit {

    override fun invoke() {
        // The close is launched without waiting, so navigation starts while the drawer is still
        // closing. A null controller leaves only the close.
        scope.launch { drawerState.close() }
        navController?.navigate("feedback_setting")
    }
}
