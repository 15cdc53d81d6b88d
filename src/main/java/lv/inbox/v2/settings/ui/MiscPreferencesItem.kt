/*
 * Places MiscPreferencesSection in a lazy list with the current locale and a callback that writes
 * each picked locale back into the shared state.
 */
package lv.inbox.v2.settings.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.util.Locale
import lv.inbox.v2.settings.SettingsViewModel

@Composable
internal fun LazyItemScope.MiscPreferencesItem(
    settingsViewModel: SettingsViewModel,
    themeMode: String,
    localAppLocale: MutableState<Locale>,
) {
    // remember keeps one callback across recompositions instead of building a new lambda each
    // time.
    MiscPreferencesSection(
        settingsViewModel = settingsViewModel,
        themeMode = themeMode,
        currentLocale = localAppLocale.value,
        onLocaleSelected = remember { LocaleSelection(localAppLocale) },
    )
}
