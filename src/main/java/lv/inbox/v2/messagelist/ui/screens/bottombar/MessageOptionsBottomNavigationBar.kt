/*
 * Builds the action bar for selected messages. It picks the action list from isOutbox, draws each
 * action as a floating bar item inside the app theme, and reports the tapped action's option
 * string through onClick.
 */
package lv.inbox.v2.messagelist.ui.screens.bottombar

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import lv.inbox.mailapp.R
import lv.inbox.mailapp.theme.JetPackComposeTheme
import lv.inbox.mailapp.theme.LocalAppCustomResources
import lv.inbox.mailapp.theme.R as ThemeR
import lv.inbox.v2.navigation.MessageOptions

/**
 * isOutbox defaults to false, so callers that omit it get all three actions.
 */
@Composable
public fun MessageOptionsBottomNavigationBar(
    themeMode: String,
    isOutbox: Boolean = false,
    onClick: (String) -> Unit,
) {
    // Labels are resolved with stringResource outside the theme block, and the list is rebuilt on
    // every recomposition because it is not remembered.
    val items =
        if (isOutbox) {
            // Outbox messages offer only Delete, so the bar holds a single item.
            listOf(
                OptionNavItem(
                    MessageOptions.Delete.options,
                    stringResource(R.string.delete),
                    ThemeR.drawable.delete_trash,
                ),
            )
        } else {
            // Items are emitted in this order: Move to, Mark as, then Delete.
            listOf(
                OptionNavItem(
                    MessageOptions.MoveTo.options,
                    stringResource(R.string.move_to),
                    ThemeR.drawable.move_to,
                ),
                OptionNavItem(
                    MessageOptions.MarkAs.options,
                    stringResource(R.string.mark_as),
                    ThemeR.drawable.mark_as,
                ),
                OptionNavItem(
                    MessageOptions.Delete.options,
                    stringResource(R.string.delete),
                    ThemeR.drawable.delete_trash,
                ),
            )
        }

    JetPackComposeTheme(themeMode) {
        // The lookup is read inside the theme block, so LocalAppCustomResources.current resolves
        // against whatever that block provides.
        val customResources = LocalAppCustomResources.current
        val color = Color(customResources.lightModeFillSecondary)
        val textColor = Color(customResources.lightModeLabelPrimary)

        FloatingBottomBar(
            containerColor = color,
        ) {
            // The test tag comes from the lowercased option, so an option of "Delete" would give
            // "message_options_delete".
            items.forEach { navItem ->
                FloatingBottomBarItem(
                    modifier = Modifier.testTag("message_options_${navItem.option.lowercase()}"),
                    label = navItem.title,
                    contentColor = textColor,
                    onClick = { onClick(navItem.option) },
                ) {
                    // The title also serves as the content description, so accessibility services
                    // announce the same text as the visible label.
                    Icon(
                        painter = painterResource(id = navItem.icon),
                        contentDescription = navItem.title,
                    )
                }
            }
        }
    }
}
