/*
 * Draws the settings back arrow as an icon button that calls the supplied close handler when
 * tapped.
 */
package lv.inbox.v2.settings.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

@Composable
internal fun SettingsBackButton(onSettingsCloseClick: () -> Unit) {
    // The test tag lets UI tests find this button as settings_back.
    IconButton(
        onClick = onSettingsCloseClick,
        modifier = Modifier.testTag("settings_back"),
    ) {
        // AutoMirrored flips the arrow in right-to-left layouts; "Back" is set through the
        // parameter and again in a semantics block.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            modifier = Modifier.semantics { contentDescription = "Back" },
        )
    }
}
