/*
 * Maps navigation routes to screen names for two analytics sinks: Firebase "screen_view" events
 * and Gemius descriptors passed to SetGemius. Both mapping functions reduce a route to its base
 * segment by cutting at the first "?" and then at the first "/". TrackScreenView logs for a route
 * supplied by its caller. TrackGemiusScreenViews and TrackScreenViews instead subscribe to a
 * NavController's back stack flow and report entries as they are emitted. Their collector jobs run
 * in the composition's coroutine scope and are cancelled when the effect is disposed.
 */
package lv.inbox.v2.analytics

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.filter
import lv.inbox.v2.SetGemius

/**
 * Converts a navigation route into an analytics screen class name.
 * Keeps only the part before the first "?" and "/" so routes like
 * "EnvelopeListScreen/1" map to "EnvelopeListScreen".
 */
private fun getScreenClassFromRoute(route: String?): String {
    // A null route is reported as "Unknown" instead of failing.
    if (route == null) return "Unknown"

    // Strip query + any additional "/" segments so most screen routes map directly
    // to a screen class.
    val baseRoute = route.substringBefore("?").substringBefore("/")
    return when (baseRoute) {
        "EnvelopeListScreen" -> "HomeListScreen"
        "AuthenticationScreen" -> "LoginScreen"
        "NewsScreen" -> "NewsScreen"
        "WelcomeScreen" -> "WelcomeScreen"
        "CalendarSyncScreen" -> "CalendarSyncScreen"
        "ContactSyncScreen" -> "ContactSyncScreen"
        "NotificationsScreen" -> "NotificationsScreen"
        "ContactImportScreen" -> "ContactImportScreen"

        // Handle parameterized routes separately for readable names.
        else -> when {
            // These two checks test the raw route rather than baseRoute, so any route beginning
            // with the prefix matches, whatever follows it.
            route.startsWith("compose_message") -> "ComposeMessageScreen"
            route.startsWith("message_view") -> "MessageViewScreen"

            baseRoute == "main_settings" -> "MainSettingsScreen"
            baseRoute == "general_setting" -> "GeneralSettingsScreen"
            baseRoute == "folder_list_setting" -> "FolderListSettingsScreen"
            baseRoute == "folder_setting" -> "FolderSettingsScreen"
            baseRoute == "label_list_setting" -> "LabelListSettingsScreen"
            baseRoute == "label_edit_setting" -> "LabelEditSettingsScreen"
            baseRoute == "support_setting" -> "SupportSettingsScreen"
            baseRoute == "feedback_setting" -> "FeedbackSettingsScreen"
            baseRoute == "about_as_setting" -> "AboutSettingsScreen"

            // Fallback
            baseRoute.isNotEmpty() -> baseRoute
            else -> "Unknown"
        }
    }
}

/**
 * Returns null for any route with no Gemius descriptor, and callers skip reporting in that case.
 */
private fun getGemiusScreenFromRoute(route: String?): String? {
    if (route == null) return null

    val baseRoute = route.substringBefore("?").substringBefore("/")
    return when (baseRoute) {
        "EnvelopeListScreen" -> "Main"
        "NewsScreen" -> "News"
        "FilesScreen" -> "Documents"
        else -> {
            when {
                route.startsWith("compose_message") -> "Compose"
                // Message views map to null explicitly, just like the fallback, so they are never
                // sent to Gemius.
                route.startsWith("message_view") -> null
                else -> null
            }
        }
    }
}

/**
 * Composable to track screen view for a specific route.
 * Logs the screen_view event whenever the route changes.
 *
 * @param route Current screen route
 */
@Composable
fun TrackScreenView(route: String) {
    val context = LocalContext.current
    // Keyed on route, so recompositions with the same route do not log again; a new route restarts
    // the effect and logs once.
    LaunchedEffect(route) {
        val screenClass = getScreenClassFromRoute(route)
        val bundle = Bundle().apply {
            putString("screen_name", route)
            putString("screen_class", screenClass)
        }
        // screen_name carries the full raw route, including arguments, while screen_class carries
        // the normalized name.
        FirebaseAnalytics.getInstance(context).logEvent("screen_view", bundle)
    }
}

@Composable
fun TrackGemiusScreenViews(navController: androidx.navigation.NavController) {
    val context = LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Keying on navController restarts the subscription for a new controller. onDispose cancels
    // the previous collector so entries are not reported twice.
    DisposableEffect(navController) {
        val job = scope.launch {
            navController.currentBackStackEntryFlow
                .filter { it.destination.route != null }
                .collect { entry ->
                    val route = entry.destination.route
                    // return@collect skips only this entry, and collection continues with later
                    // back stack changes.
                    val descriptor = getGemiusScreenFromRoute(route) ?: return@collect
                    SetGemius(context, descriptor)
                }
        }
        onDispose { job.cancel() }
    }
}

@Composable
fun TrackScreenViews(navController: androidx.navigation.NavController) {
    val context = LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    DisposableEffect(navController) {
        // The analytics instance is looked up once per effect and reused for every entry.
        val analytics = FirebaseAnalytics.getInstance(context)
        val job = scope.launch {
            navController.currentBackStackEntryFlow
                .filter { it.destination.route != null }
                .collect { entry ->
                    val route = entry.destination.route ?: "unknown"
                    val screenClass = getScreenClassFromRoute(entry.destination.route)
                    val bundle = Bundle().apply {
                        putString("screen_name", route)
                        putString("screen_class", screenClass)
                    }
                    analytics.logEvent("screen_view", bundle)
                }
        }
        onDispose { job.cancel() }
    }
}
