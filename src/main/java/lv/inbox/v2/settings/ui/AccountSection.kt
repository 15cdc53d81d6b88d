/*
 * Shows the account section: one row with the active account's name, or an empty value when no
 * account is active.
 */
package lv.inbox.v2.settings.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import java.util.Locale
import lv.inbox.mailapp.R
import lv.inbox.v2.settings.SettingsViewModel

/** The account the settings apply to. */
@Composable
internal fun AccountSection(
    settingsViewModel: SettingsViewModel,
    themeMode: String,
    currentLocale: Locale,
) {
    Column {
        SettingsSectionTitle(stringResource(R.string.settings_account))
        // The click handler is empty, so the row only displays the address.
        SettingsRow(
            label = stringResource(R.string.settings_account_address),
            value = settingsViewModel.account?.name ?: "",
            tag = "settings_account",
            onClick = {},
        )
    }
}
