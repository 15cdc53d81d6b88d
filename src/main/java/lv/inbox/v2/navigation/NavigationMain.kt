/*
 * Builds the app's root screen around one shared navigation controller. It fetches view models,
 * starts two screen-view trackers and runs two effects. One effect turns auth bus events into
 * toasts, suppressing repeats within a time window. The other waits for a login attempt and a back
 * stack entry, then turns an incoming share or mailto input into a single compose_message route.
 * The layout puts the navigation host inside the drawer scaffold, with a snackbar host on top at
 * the bottom.
 */
package lv.inbox.v2.navigation

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavHostController
import com.google.accompanist.navigation.material.BottomSheetNavigator
import com.google.accompanist.navigation.material.ExperimentalMaterialNavigationApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.R
import lv.inbox.v2.analytics.TrackGemiusScreenViews
import lv.inbox.v2.analytics.TrackScreenViews
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.network.AuthEvent
import lv.inbox.v2.network.SomeHolderVM
import lv.inbox.v2.settings.SettingsViewModel
import lv.inbox.v2.webdav.viewmodel.WebDavViewModel
import timber.log.Timber

/**
 * Top-level container: wraps [AppNavigationHost] in the drawer scaffold, shows a
 * snackbar host and routes share/mailto intents to the compose screen.
 */
@OptIn(ExperimentalMaterialNavigationApi::class)
@Composable
fun NavigationMain(
    singleUri: Uri?,
    multipleUris: List<Uri>?,
    mailtoUri: Uri?,
    shareText: String? = null,
    shareSubject: String? = null,
    navController: NavHostController,
    bottomSheetNavigator: BottomSheetNavigator,
    permissionViewModel: PermissionViewModel,
    settingsViewModel: SettingsViewModel,
    themeMode: String,
    startDestination: String? = null,
    forceRoute: String? = null,
    onForceRouteHandled: (() -> Unit)? = {},
    deepLinkRoute: String? = null,
    onDeepLinkRouteHandled: (() -> Unit)? = {},
    modifier: Modifier = Modifier
) {
    // One drawer state is handed to both the scaffold and the navigation host, so either side
    // opens or closes the same drawer.
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)

    // Get activity-scoped ViewModels
    val context = LocalContext.current
    // If the context is not a ComponentActivity this is null, and the view model lookups fall back
    // to the current store owner; the `!!` throws when there is none.
    val activity = context as? ComponentActivity

    // Tied to the activity's store, so this holder outlives individual navigation destinations.
    val holder = hiltViewModel<SomeHolderVM>(
        viewModelStoreOwner = activity ?: LocalViewModelStoreOwner.current!!
    )

    TrackScreenViews(navController)
    TrackGemiusScreenViews(navController)

    val hostState = remember { SnackbarHostState() }

    // Collect auth bus events
    LaunchedEffect(Unit) {
        // These hold the last 5-second bucket that showed a toast. Starting at 0 lets the first
        // event show, since real timestamps never fall in bucket 0.
        var lastTokenRefreshKey: Long = 0
        var lastNetworkErrorKey: Int = 0
        // The HttpClient posts from its own threads: toasts are shown on the main thread.
        withContext(Dispatchers.Main) { holder.authBus.events.collect { event: AuthEvent ->
            when (event) {
                is AuthEvent.TokenRefreshFailed -> {
                    // Deduplicate: only show one toast per 5-second bucket
                    val now = System.currentTimeMillis()
                    // Buckets are fixed windows, not a cooldown. At 1_700_000_003_000 ms the
                    // bucket is 340_000_000, and a second event at ...004_999 is suppressed. An
                    // event at ...005_000 opens bucket 340_000_001 and shows again, just 1 ms
                    // later.
                    val refreshKey = now / 5000 // 5-second buckets
                    if (refreshKey != lastTokenRefreshKey) {
                        lastTokenRefreshKey = refreshKey
                        // The literal text is used only when no activity was found to resolve the
                        // string resource.
                        val errorMsg = activity?.getString(R.string.error_token_refresh_failed)
                            ?: "Authentication error — try signing in again"
                        android.widget.Toast.makeText(context, errorMsg, android.widget.Toast.LENGTH_LONG).show()
                    }
                }
                is AuthEvent.NetworkError -> {
                    val now = System.currentTimeMillis()
                    // The bucket is narrowed to Int to match its key. Current epoch milliseconds
                    // divided by 5000 is about 3.4e8, well inside the Int range.
                    val refreshKey = (now / 5000).toInt() // 5-second buckets
                    if (refreshKey != lastNetworkErrorKey) {
                        lastNetworkErrorKey = refreshKey
                        val errorMsg = activity?.getString(R.string.error_network_message)
                            ?: "Network error — check your connection and try again"
                        android.widget.Toast.makeText(context, errorMsg, android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
                is AuthEvent.PermissionDenied -> {
                    // Unlike the two cases above, this case has no bucket check, so every event
                    // shows a toast.
                    val errorMsg = activity?.getString(R.string.error_permission_denied)
                        ?: "This operation is not allowed"
                    android.widget.Toast.makeText(context, errorMsg, android.widget.Toast.LENGTH_SHORT).show()
                }
                else -> {
                    // Ignore other event types
                }
            }
        } }
    }

    // Consume share/mailto intents: navigate to compose
    LaunchedEffect(singleUri, multipleUris, mailtoUri, shareText) {
        val uriCount = multipleUris?.size
        val mailtoStr = mailtoUri?.toString()?.take(80)
        val shareTextLen = shareText?.length
        // Only the URI count, the first 80 characters of the mailto and the text length are
        // logged, not the full shared content.
        Timber.tag("NavMain").e("NavMain LaunchedEffect: singleUri=$singleUri, multipleUris=$uriCount, mailtoUri=$mailtoStr, shareTextLen=$shareTextLen")
        withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher so the login attempt stays off the main thread before the
            // account check.
            lv.inbox.v2.auth.tryEnsureLoggedIn()
        }

        val hasAccount = AccountManagerSingleton.getActiveAccountOrNull() != null
        Timber.tag("NavMain").e("NavMain: hasAccount=$hasAccount, currentRoute=${navController.currentDestination?.route}")
        // With no active account the input is dropped. The effect reruns only when one of its keys
        // changes; shareSubject is not a key.
        if (!hasAccount) {
            return@LaunchedEffect
        }
        // On a cold start the NavHost sets its graph after this effect starts: wait for its first entry.
        navController.currentBackStackEntryFlow.first()

        // Only the first non-null input is used, in this order: single URI, URI list, mailto, then
        // text.
        when {
            singleUri != null -> {
                val encoded = Uri.encode(singleUri.toString())
                navController.navigate("compose_message?attachment=$encoded")
            }
            multipleUris != null -> {
                // Each URI is encoded on its own and the results are joined with a raw comma.
                // Commas inside a URI become %2C, so the separator stays distinct, e.g.
                // "content%3A%2F%2Fa%2F1,content%3A%2F%2Fb%2F2".
                val encodedList = multipleUris.joinToString(",") { Uri.encode(it.toString()) }
                navController.navigate("compose_message?attachments=$encodedList")
            }
            mailtoUri != null -> {
                val encoded = Uri.encode(mailtoUri.toString())
                navController.navigate("compose_message?email=$encoded")
            }
            shareText != null -> {
                val encodedText = Uri.encode(shareText)
                val encodedSubject = shareSubject?.let { Uri.encode(it) }
                // The subject parameter is appended only when a subject was given.
                val extra = if (encodedSubject != null) "&shareSubject=$encodedSubject" else ""
                navController.navigate("compose_message?shareText=$encodedText$extra")
            }
        }
    }

    // Activity-scoped WebDavViewModel for the drawer
    val webDavViewModel = hiltViewModel<WebDavViewModel>(
        viewModelStoreOwner = activity ?: LocalViewModelStoreOwner.current!!
    )

    Box(modifier = modifier.fillMaxSize().testTag("navigation_main")) {
        // No owner is passed, so this uses the composition's default store owner rather than the
        // activity.
        val envelopeListViewModel = hiltViewModel<EnvelopeListViewModel>()
        AppDrawerScaffoldContainer(
            navController,
            themeMode,
            permissionViewModel,
            settingsViewModel,
            envelopeListViewModel,
            drawerState,
            webDavViewModel
        ) { contentModifier, onProfileClick ->
            val scope = rememberCoroutineScope()
            // The coroutine scope is created inside the content lambda, so it lives as long as
            // this part of the composition.
            AppNavigationHost(
                navController,
                bottomSheetNavigator,
                contentModifier,
                drawerState,
                scope,
                themeMode,
                startDestination,
                forceRoute,
                onForceRouteHandled,
                deepLinkRoute,
                onDeepLinkRouteHandled,
                onProfileClick
            )
        }
        // Declared after the scaffold inside the Box, so it draws above it, anchored to the bottom
        // center with 16dp of padding.
        SnackbarHost(
            hostState = hostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)
        )
    }
}
