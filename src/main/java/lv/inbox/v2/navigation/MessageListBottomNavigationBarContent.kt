/*
 * Content for an animated-visibility slot that draws the message list bottom bar. It passes the
 * theme mode, the nav controller and a flag saying whether the current route is the home list
 * screen.
 */
package lv.inbox.v2.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavHostController
import kotlin.jvm.internal.Lambda
import lv.inbox.v2.messagelist.ui.screens.bottombar.MessageListBottomNavigationBar

internal class MessageListBottomNavigationBarContent(
    private val themeMode: String,
    private val navController: NavHostController,
    private val currentRoute: String?,
) : Lambda<Unit>(3), Function3<AnimatedVisibilityScope, Composer, Int, Unit> {
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override operator fun invoke(
        scope: AnimatedVisibilityScope,
        composer: Composer,
        flags: Int,
    ) {
        // This body has no skip check, unlike the dialog lambdas, so it draws the bar again each
        // time it is invoked.
        if (isTraceInProgress()) {
                traceEventStart(1716272681, flags, -1, "lv.inbox.v2.navigation.AppDrawerScaffoldContainer.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppDrawerScaffoldContainer.kt:772)")
            }
            // The third argument is true only when currentRoute equals the home list route. A null
            // route, or any other route, gives false.
            MessageListBottomNavigationBar(themeMode, navController, currentRoute == Screen.HomeListScreen.route, composer, 64, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
    }
}
