/*
 * Draws the message list's bottom navigation bar with Mail and News tabs, plus a Files tab when
 * the remote config flag "showWebDavFiles" is true, and highlights the tab whose route matches the
 * current back stack destination. When it first enters composition it reads remote config to
 * decide whether the News badge is enabled and how many minutes it stays hidden, then compares
 * that period with a timestamp kept in shared preferences. Tapping News hides the badge and writes
 * a fresh timestamp to the same preferences entry, so the check and the save depend on one shared
 * file and key.
 */
package lv.inbox.v2.messagelist.ui.screens.bottombar

import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import lv.inbox.mailapp.R
import lv.inbox.mailapp.theme.JetPackComposeTheme
import lv.inbox.mailapp.theme.LocalAppCustomResources
import lv.inbox.mailapp.theme.R as ThemeR
import lv.inbox.v2.navigation.Screen
import lv.inbox.v2.util.FirebaseConfig

/**
 * Adaptive bottom navigation bar with news badge support.
 *
 * @param reserveEndForFab  When true, reserves 72 dp on the end edge so the FAB
 *   never overlaps the last navigation item.
 */
@Composable
fun MessageListBottomNavigationBar(
    themeMode: String,
    navController: NavController,
    reserveEndForFab: Boolean = false
) {
    val context = LocalContext.current
    var showNewsBadge by remember { mutableStateOf(false) }
    // The flag is read once and remembered, so a config change only adds or removes the Files tab
    // after this composable leaves and re-enters composition.
    val showWebDavFiles = remember { FirebaseRemoteConfig.getInstance().getBoolean("showWebDavFiles") }

    // Keyed on Unit, so the badge check runs once per entry into composition, and its callback
    // updates showNewsBadge to trigger a recomposition.
    LaunchedEffect(Unit) {
        checkNewsBadgeVisibility(context) { showNewsBadge = it }
    }

    val items = buildList {
        add(BottomNavItem(Screen.HomeListScreen.route, stringResource(R.string.mail), ThemeR.drawable.mail_bottom_bar_selected, ThemeR.drawable.mail_bottom_bar_unselected))
        add(BottomNavItem(Screen.NewsScreen.route, stringResource(R.string.news), ThemeR.drawable.news_bottom_bar_selected, ThemeR.drawable.news_bottom_bar_unselected))
        if (showWebDavFiles) {
            add(BottomNavItem(Screen.FilesScreen.route, "Files", ThemeR.drawable.files_bottom_bar_selected, ThemeR.drawable.files_bottom_bar_unselected))
        }
    }

    JetPackComposeTheme(themeMode = themeMode) {
        val onSurface = Color(LocalAppCustomResources.current.lightModeFillSecondary)
        val onSurfaceVariant = Color(LocalAppCustomResources.current.lightModeLabelPrimary)
        val unselectedText = Color(LocalAppCustomResources.current.lightModeLabelSecondary)
        // Indicator capsule color
        val indicatorColor = Color(LocalAppCustomResources.current.lightModeBackgroundTertiary)
        val navBackStackEntry by navController.currentBackStackEntryAsState()
        val currentDestination = navBackStackEntry?.destination
        val fabEnd: androidx.compose.ui.unit.Dp = if (reserveEndForFab) 72.dp else 0.dp
        val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

        FloatingBottomBar(
            containerColor = onSurface,
            endReservedWidth = fabEnd,
        ) {
            items.forEach { item ->
                val isNews = item.route == Screen.NewsScreen.route
                // Selection is an exact match of route strings; while the back stack has no entry
                // the destination is null and no tab is selected.
                val selected = currentDestination?.route == item.route
                val icon   = if (selected) item.selectedIcon else item.unselectedIcon
                val label  = item.title
                val labelColor = if (selected) onSurfaceVariant else unselectedText

                // Any route other than mail or files falls through to the news tag, so a new tab
                // needs its own branch here to get a distinct tag.
                val itemModifier = Modifier.testTag(
                    when (item.route) {
                        Screen.HomeListScreen.route -> "bottom_nav_mail"
                        Screen.FilesScreen.route -> "bottom_nav_files"
                        else -> "bottom_nav_news"
                    }
                )

                FloatingBottomBarItem(
                    label         = label,
                    contentColor  = labelColor,
                    selected      = selected,
                    selectedContainerColor = indicatorColor,
                    onClick = {
                        if (!selected) {
                            // Tapping the tab that is already selected does nothing; for News the
                            // badge is cleared locally and the time stored before navigating, so
                            // the next check measures the period from this visit.
                            if (isNews) {
                                showNewsBadge = false
                                saveNewsBadgeTimestamp(context)
                            }
                            navController.navigate(item.route) {
                                // Popping to the start destination with saveState, together with
                                // restoreState and launchSingleTop, keeps tab switches from
                                // stacking copies and brings each tab back with its earlier state.
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        }
                    },
                    modifier = itemModifier
                ) {
                    // Both branches draw the same 24 dp icon; the only difference is the red badge
                    // wrapper, shown only on News and only while the flag is set.
                    if (isNews && showNewsBadge) {
                        BadgedBox(
                            badge = { Badge(containerColor = Color(context.getColor(R.color.inbox_company_red))) }
                        ) {
                            Icon(
                                painter           = painterResource(id = icon),
                                contentDescription = label,
                                modifier          = Modifier.size(24.dp),
                                tint              = LocalContentColor.current
                            )
                        }
                    } else {
                        Icon(
                            painter            = painterResource(id = icon),
                            contentDescription = label,
                            modifier           = Modifier.size(24.dp),
                            tint               = LocalContentColor.current
                        )
                    }
                }
            }
        }
    }
}

private fun checkNewsBadgeVisibility(
    context: Context,
    setVisible: (Boolean) -> Unit
) {
    // If the delivered value is null or not a FirebaseRemoteConfigValue, the badge is treated as
    // disabled.
    FirebaseConfig.get("newsBadgeValue", { it.asBoolean() }) { returnValue ->
        val badgeEnabled = (returnValue as? FirebaseRemoteConfigValue)?.asBoolean() ?: false
        if (badgeEnabled) {
            // A missing or unreadable period becomes 0 minutes, which makes the badge visible
            // every time it is enabled.
            FirebaseConfig.get("newsBadgeTimePeriodMinutesValue", { it.asLong() }) { periodValue ->
                val minutes = (periodValue as? FirebaseRemoteConfigValue)?.asLong() ?: 0L
                // The file name and key match those in saveNewsBadgeTimestamp, so they must be
                // changed together or the saved visit time will never be read.
                val prefs = context.getSharedPreferences("newsBadgeTimePeriodMinutesValue", Context.MODE_PRIVATE)
                // Default 0 means the News tab was never opened, so the elapsed time is the whole
                // epoch in millis and the badge shows. With 60 minutes the threshold is 3,600,000
                // ms: a visit 30 minutes ago gives 1,800,000 and stays hidden, while 61 minutes
                // gives 3,660,000 and shows it.
                val lastSeenMillis = prefs.getLong("newsBadgeTimePeriodMinutesValue", 0L)
                // The badge shows again once the configured period has passed since the news tab was opened
                setVisible(System.currentTimeMillis() - lastSeenMillis >= minutes * 60L * 1000L)
            }
        } else {
            // With the badge disabled by config it is hidden no matter how long ago News was
            // opened.
            setVisible(false)
        }
    }
}

/**
 * apply() updates the in-memory preferences at once and writes to disk in the background, so a
 * check made right afterwards already sees the new time.
 */
private fun saveNewsBadgeTimestamp(context: Context) {
    context.getSharedPreferences("newsBadgeTimePeriodMinutesValue", Context.MODE_PRIVATE)
        .edit()
        .putLong("newsBadgeTimePeriodMinutesValue", System.currentTimeMillis())
        .apply()
}
