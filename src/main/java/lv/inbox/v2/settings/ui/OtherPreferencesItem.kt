/*
 * Hosts OtherSection as a lazy-list item, passing the view models, theme, domain and trial flags
 * and snackbar host through. It unwraps the locale state and turns the dialog flag into a callback
 * that only sets it to true; nothing here resets it.
 */
package lv.inbox.v2.settings.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.util.Locale
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.settings.SettingsViewModel

@Composable
internal fun LazyItemScope.OtherPreferencesItem(
    settingsViewModel: SettingsViewModel,
    permissionViewModel: PermissionViewModel,
    themeMode: String,
    localAppLocale: MutableState<Locale>,
    isEuDomain: Boolean,
    isTrial: Boolean,
    snackbarHostState: SnackbarHostState,
    showCalendarSubscriptionDialog: MutableState<Boolean>,
) {
    // currentLocale is read from the state, so this item recomposes when the locale changes.
    OtherSection(
        settingsViewModel = settingsViewModel,
        permissionViewModel = permissionViewModel,
        themeMode = themeMode,
        currentLocale = localAppLocale.value,
        isEuDomain = isEuDomain,
        isTrial = isTrial,
        snackbarHostState = snackbarHostState,
        onShowCalendarSubscriptionDialog = remember {
            // remember builds the opener once, giving OtherSection the same callback on every
            // recomposition.
            OpenCalendarSubscriptionDialog(showCalendarSubscriptionDialog)
        },
    )
}
