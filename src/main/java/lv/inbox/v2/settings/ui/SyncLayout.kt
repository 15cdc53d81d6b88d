/*
 * Draws the sync sheet as a stateless column: the two switch states come in, and every tap goes
 * out through its callback. The switch rows reuse SettingsSwitchRow, so a tap on the label or the
 * switch calls the same callback, and the caller must flip the setting itself. The sync now and
 * contact import rows pass null as their value, so they show only a label.
 */
package lv.inbox.v2.settings.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import lv.inbox.mailapp.R

/**
 * The sync sheet: contact sync, calendar sync, sync now, contact import and close.
 */
@Composable
fun SyncLayout(
    isCalendarSyncEnabled: Boolean,
    isContactsSyncEnabled: Boolean,
    onContactSyncClick: () -> Unit,
    onCalendarSyncClick: () -> Unit,
    onSyncNowClick: () -> Unit,
    onCloseClick: () -> Unit,
    onContactImportClick: () -> Unit,
) {
    Column(modifier = Modifier.testTag("settings_sync_sheet")) {
        Text(
            stringResource(R.string.settings_sync),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(16.dp),
        )
        SettingsSwitchRow(
            label = stringResource(R.string.settings_contact_sync),
            checked = isContactsSyncEnabled,
            tag = "settings_contact_sync",
            onClick = onContactSyncClick,
        )
        SettingsSwitchRow(
            label = stringResource(R.string.settings_calendar_sync),
            checked = isCalendarSyncEnabled,
            tag = "settings_calendar_sync",
            onClick = onCalendarSyncClick,
        )
        SettingsRow(stringResource(R.string.settings_sync_now), null, "settings_sync_now", onSyncNowClick)
        SettingsRow(stringResource(R.string.contact_import_title), null, "settings_contact_import", onContactImportClick)
        // Reuses the subscription dialog's close string for its label.
        TextButton(onClick = onCloseClick, modifier = Modifier.padding(8.dp).testTag("settings_sync_close")) {
            Text(stringResource(R.string.subscription_close))
        }
    }
}
