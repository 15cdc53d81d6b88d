/*
 * Builds the app's single navigation graph inside a bottom-sheet layout and decides where it
 * starts. AppNavigationHost takes the controller, sheet navigator, drawer state and scope from its
 * caller. It fetches four activity-scoped view models and hands them to the compose and
 * message-view graphs. Forced routes and deep links are fired as one-shot navigations through
 * LaunchedEffect. The start destination is fixed on first composition, so every later move goes
 * through navController, and NewsScreen is the plain page behind the news route.
 */
package lv.inbox.v2.navigation

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.google.accompanist.navigation.material.BottomSheetNavigator
import com.google.accompanist.navigation.material.ExperimentalMaterialNavigationApi
import com.google.accompanist.navigation.material.ModalBottomSheetLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lv.inbox.mailapp.R
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.folderlist.data.FolderViewModel
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.login.LoginActivityScreen
import lv.inbox.v2.message.ui.addMessageViewGraph
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.messagelist.ui.screens.HomeListScreen
import lv.inbox.v2.navigation.graph.FilesScreenContent
import lv.inbox.v2.navigation.graph.addComposeMessageGraph
import lv.inbox.v2.settings.ui.GENERAL_SETTING_ROUTE
import lv.inbox.v2.settings.ui.GeneralSettingsScreen
import lv.inbox.v2.webdav.viewmodel.WebDavViewModel

/** The login route's pattern; navigate to "${Screen.AuthenticationScreen.route}?shouldAutoLogin=false" to add an account. */
const val AUTHENTICATION_ROUTE = "AuthenticationScreen?shouldAutoLogin={shouldAutoLogin}"

/**
 * Every screen of the app: the login, the mail list (home), news, files, compose, the message view
 * and the settings, inside the bottom-sheet layout the sheet destinations need. Without
 * [startDestination] the app starts at the mail list when an account exists, else at the login.
 */
@OptIn(ExperimentalMaterialNavigationApi::class)
@Composable
fun AppNavigationHost(
    navController: NavHostController,
    bottomSheetNavigator: BottomSheetNavigator,
    modifier: Modifier,
    drawerState: DrawerState,
    scope: CoroutineScope,
    themeMode: String,
    startDestination: String?,
    forceRoute: String?,
    onForceRouteHandled: (() -> Unit)?,
    deepLinkRoute: String?,
    onDeepLinkRouteHandled: (() -> Unit)?,
    onProfileClick: () -> Unit,
) {
    // The cast requires this host to be composed directly in a ComponentActivity; any other
    // context here throws ClassCastException.
    val activity = LocalContext.current as ComponentActivity
    // The activity's view models, shared with the drawer scaffold and the bars around this host.
    val permissionViewModel: PermissionViewModel = hiltViewModel(activity)
    // Scoping to the activity's store rather than to a back-stack entry gives every destination
    // the same instances, so the compose and message-view graphs share their state.
    val envelopeViewModel: EnvelopeListViewModel = hiltViewModel(activity)
    val folderViewModel: FolderViewModel = hiltViewModel(activity)
    val webDavViewModel: WebDavViewModel = hiltViewModel(activity)

    // remember without keys computes this once, so a later startDestination or a login finished
    // afterwards never changes the start. Example: with no account and no startDestination the
    // login pattern becomes the start and stays it after sign-in; leaving it needs
    // navController.navigate.
    val start = remember {
        // An explicit startDestination wins even when no account is active.
        startDestination ?: if (AccountManagerSingleton.getActiveAccountOrNull() != null) {
            Screen.HomeListScreen.route
        } else {
            // Starting at the pattern itself leaves shouldAutoLogin at its default, true.
            AUTHENTICATION_ROUTE
        }
    }

    // Keyed on forceRoute, so it runs once per new value; the same route passed again with no
    // change in between does not navigate a second time.
    LaunchedEffect(forceRoute) {
        if (forceRoute != null) {
            navController.navigate(forceRoute)
            onForceRouteHandled?.invoke()
        }
    }
    // A deep link arriving while no account is active is dropped, not queued, and its handled
    // callback is not called; it is tried again only when deepLinkRoute changes.
    LaunchedEffect(deepLinkRoute) {
        if (deepLinkRoute != null && AccountManagerSingleton.getActiveAccountOrNull() != null) {
            navController.navigate(deepLinkRoute)
            onDeepLinkRouteHandled?.invoke()
        }
    }

    // Sheet destinations added by the graphs render in this layout, which works only when
    // bottomSheetNavigator is the navigator registered with navController.
    ModalBottomSheetLayout(bottomSheetNavigator = bottomSheetNavigator, modifier = modifier) {
        NavHost(navController = navController, startDestination = start) {
            // The query argument is optional: navigating to plain
            // Screen.AuthenticationScreen.route still matches this pattern and gets
            // shouldAutoLogin true from the default.
            composable(
                route = AUTHENTICATION_ROUTE,
                arguments = listOf(navArgument("shouldAutoLogin") { type = NavType.BoolType; defaultValue = true }),
            ) { entry ->
                LoginActivityScreen(
                    navController = navController,
                    shouldAutoLogin = entry.arguments?.getBoolean("shouldAutoLogin") ?: true,
                )
            }
            // DrawerState.open suspends, so it is launched in the caller's scope instead of
            // running in the click handler.
            composable(Screen.HomeListScreen.route) {
                HomeListScreen(
                    navController = navController,
                    openDrawer = { scope.launch { drawerState.open() } },
                    onProfileClick = onProfileClick,
                    modifier = Modifier.testTag("home_screen"),
                )
            }
            composable(Screen.NewsScreen.route) {
                NewsScreen()
            }
            composable(Screen.FilesScreen.route) {
                // FilesScreenContent builds a composable function value, which the trailing call
                // invokes at once.
                FilesScreenContent(webDavViewModel, navController, themeMode, AccountManagerSingleton)()
            }
            addComposeMessageGraph(navController, themeMode, permissionViewModel, envelopeViewModel, folderViewModel)
            addMessageViewGraph(navController, themeMode, envelopeViewModel, folderViewModel)
            // Back from settings pops just this one entry.
            composable(GENERAL_SETTING_ROUTE) { GeneralSettingsScreen(themeMode) { navController.popBackStack() } }
        }
    }
}

/** The News tab: a plain titled page. */
@Composable
private fun NewsScreen() {
    Surface(Modifier.fillMaxSize().testTag("news_screen"), color = MaterialTheme.colorScheme.background) {
        Box(contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.news_title), style = MaterialTheme.typography.headlineSmall)
        }
    }
}
