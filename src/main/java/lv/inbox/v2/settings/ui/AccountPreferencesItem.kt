/*
 * Adapts AccountSection into a lazy-list item, passing the view model and theme mode straight
 * through.
 */
package lv.inbox.v2.settings.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.Locale
import lv.inbox.v2.settings.SettingsViewModel

@Composable
internal fun LazyItemScope.AccountPreferencesItem(
    settingsViewModel: SettingsViewModel,
    themeMode: String,
    localAppLocale: MutableState<Locale>,
) {
    // Reading the state's value here recomposes this item whenever the shared locale changes.
    AccountSection(
        settingsViewModel = settingsViewModel,
        themeMode = themeMode,
        currentLocale = localAppLocale.value,
    )
}
