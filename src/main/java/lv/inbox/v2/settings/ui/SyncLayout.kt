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
 * The sync sheet: contact sync (action), calendar sync (action2), sync now (action3), close
 * (action4) and contact import (action5).
 */
@Composable
fun SyncLayout(
    isCalendarSyncEnabled: Boolean,
    isContactsSyncEnabled: Boolean,
    action: () -> Unit,
    action2: () -> Unit,
    action3: () -> Unit,
    action4: () -> Unit,
    action5: () -> Unit,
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
            onClick = action,
        )
        SettingsSwitchRow(
            label = stringResource(R.string.settings_calendar_sync),
            checked = isCalendarSyncEnabled,
            tag = "settings_calendar_sync",
            onClick = action2,
        )
        SettingsRow(stringResource(R.string.settings_sync_now), null, "settings_sync_now", action3)
        SettingsRow(stringResource(R.string.contact_import_title), null, "settings_contact_import", action5)
        TextButton(onClick = action4, modifier = Modifier.padding(8.dp).testTag("settings_sync_close")) {
            Text(stringResource(R.string.subscription_close))
        }
    }
}
