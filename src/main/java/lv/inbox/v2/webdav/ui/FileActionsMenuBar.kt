/*
 * Renders a list of file actions as a floating bottom bar inside the app theme that themeMode
 * selects. Each FileAction supplies a label, a click handler and an icon asset path, and each one
 * becomes one bar item, in list order. The colors come from the theme's custom resources, so they
 * are read inside the theme block.
 */
package lv.inbox.v2.webdav.ui

import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import lv.inbox.mailapp.theme.JetPackComposeTheme
import lv.inbox.mailapp.theme.LocalAppCustomResources
import lv.inbox.v2.messagelist.ui.screens.bottombar.FloatingBottomBar
import lv.inbox.v2.messagelist.ui.screens.bottombar.FloatingBottomBarItem

/**
 * Floating bottom bar showing one labelled icon item per file action.
 */
@Composable
internal fun FileActionsMenuBar(
    actions: List<FileAction>,
    modifier: Modifier = Modifier,
    themeMode: String = "default"
) {
    JetPackComposeTheme(themeMode = themeMode) {
        // Read inside JetPackComposeTheme so that any custom resources this theme provides apply
        // here rather than an outer value.
        val customColors = LocalAppCustomResources.current
        val barBackground = Color(customColors.lightModeFillSecondary)
        // Light-mode values are used whatever themeMode is passed.
        val itemTint = Color(customColors.lightModeLabelPrimary)

        // FloatingBottomBar itself reads the orientation and the navigation-bar inset.
        FloatingBottomBar(
            modifier = modifier,
            containerColor = barBackground,
        ) {
            // An empty list gives a bar with no items. The icon tint reads LocalContentColor where
            // the icon is composed, not itemTint directly.
            actions.forEach { action ->
                FloatingBottomBarItem(
                    label = action.label,
                    contentColor = itemTint,
                    onClick = action.onClick,
                    icon = {
                        WebDavActionIcon(
                            assetPath = action.iconAsset,
                            tint = LocalContentColor.current,
                            modifier = Modifier.size(24.dp),
                        )
                    },
                )
            }
        }
    }
}
