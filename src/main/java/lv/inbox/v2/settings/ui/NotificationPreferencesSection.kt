/*
 * Renders the notification settings group from two StateFlows of SettingsViewModel and writes
 * changes straight back to it. Each switch reads the collected value and saves its negation, so a
 * tap always flips what was last shown. The tone row only forwards taps to onToneClick.
 */
package lv.inbox.v2.settings.ui

import android.Manifest
import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import lv.inbox.mailapp.R
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.settings.SettingsViewModel

/** Push notifications on/off, silent mode and the notification sound. */
@Composable
internal fun NotificationPreferencesSection(
    settingsViewModel: SettingsViewModel,
    permissionViewModel: PermissionViewModel,
    themeMode: String,
    onToneClick: () -> Unit,
) {
    // collectAsState recomposes the section whenever the view model emits, which keeps both
    // switches in step with the saved values.
    val isPushNotifications by settingsViewModel.isPushNotifications.collectAsState()
    val isSilentMode by settingsViewModel.isSilentMode.collectAsState()
    Column {
        SettingsSectionTitle(stringResource(R.string.settings_notifications))
        SettingsSwitchRow(
            label = stringResource(R.string.settings_push_notifications),
            checked = isPushNotifications,
            tag = "settings_push_notifications",
        ) {
            // Turning notifications on asks for the notification permission where the system has one.
            if (!isPushNotifications && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Only an off-to-on tap on API 33 or later asks for the permission. The save below
                // runs in the same click and does not wait for the answer.
                permissionViewModel.requestPermission(listOf(Manifest.permission.POST_NOTIFICATIONS))
            }
            settingsViewModel.savePushNotifications(!isPushNotifications)
        }
        SettingsSwitchRow(
            label = stringResource(R.string.settings_silent_mode),
            checked = isSilentMode,
            tag = "settings_silent_mode",
        ) { settingsViewModel.saveSilentMode(!isSilentMode) }
        SettingsRow(
            label = stringResource(R.string.settings_notification_tone),
            value = null,
            tag = "settings_notification_tone",
            onClick = onToneClick,
        )
    }
}
