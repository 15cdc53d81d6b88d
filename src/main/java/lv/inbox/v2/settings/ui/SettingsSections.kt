/*
 * Adds the settings screen's four list items to a lazy list scope in a fixed order: notifications,
 * misc, other and account. Every item gets the same view models and themeMode. Only the
 * notifications item gets the tone callback, and only the other item gets the EU, trial, snackbar
 * and calendar dialog inputs.
 */
package lv.inbox.v2.settings.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.util.Locale
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.settings.SettingsViewModel

/**
 * The four items have no keys and are identified by position, so inserting or reordering them
 * moves per-item saved state and scroll position.
 */
internal fun LazyListScope.settingsSections(
    settingsViewModel: SettingsViewModel,
    permissionViewModel: PermissionViewModel,
    themeMode: String,
    onToneClick: () -> Unit,
    localAppLocale: MutableState<Locale>,
    isEuDomain: Boolean,
    isTrial: Boolean,
    snackbarHostState: SnackbarHostState,
    showCalendarSubscriptionDialog: MutableState<Boolean>,
) {
    // Each call runs in its own lazy item, composed only when it is scrolled into view.
    item {
        NotificationPreferencesItem(
            settingsViewModel = settingsViewModel,
            permissionViewModel = permissionViewModel,
            themeMode = themeMode,
            onToneClick = onToneClick,
        )
    }

    // A locale picked here goes into the shared localAppLocale, which the Other and Account items
    // read, so all three stay in step.
    item {
        MiscPreferencesItem(
            settingsViewModel = settingsViewModel,
            themeMode = themeMode,
            localAppLocale = localAppLocale,
        )
    }

    item {
        // showCalendarSubscriptionDialog is passed as a MutableState rather than a value, so the
        // item can change it as well as read it.
        OtherPreferencesItem(
            settingsViewModel = settingsViewModel,
            permissionViewModel = permissionViewModel,
            themeMode = themeMode,
            localAppLocale = localAppLocale,
            isEuDomain = isEuDomain,
            isTrial = isTrial,
            snackbarHostState = snackbarHostState,
            showCalendarSubscriptionDialog = showCalendarSubscriptionDialog,
        )
    }

    item {
        AccountPreferencesItem(
            settingsViewModel = settingsViewModel,
            themeMode = themeMode,
            localAppLocale = localAppLocale,
        )
    }
}
