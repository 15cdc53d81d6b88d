/*
 * Forwards both view models, the theme mode and the tone click handler unchanged to
 * NotificationPreferencesSection as a lazy-list item.
 */
package lv.inbox.v2.settings.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.settings.SettingsViewModel

@Composable
internal fun LazyItemScope.NotificationPreferencesItem(
    settingsViewModel: SettingsViewModel,
    permissionViewModel: PermissionViewModel,
    themeMode: String,
    onToneClick: () -> Unit
) {
    // onToneClick is passed as given; this item adds no state or handling of its own.
    NotificationPreferencesSection(
        settingsViewModel = settingsViewModel,
        permissionViewModel = permissionViewModel,
        themeMode = themeMode,
        onToneClick = onToneClick,
    )
}
