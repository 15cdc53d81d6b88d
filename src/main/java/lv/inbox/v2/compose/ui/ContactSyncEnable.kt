/*
 * Turns on contact sync after permission is granted, saves the setting, clears the waiting flag
 * and tells the user.
 */
package lv.inbox.v2.compose.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import lv.inbox.v2.settings.SettingsViewModel
import lv.inbox.v2.settings.ui.enableContactsPeriodicSync

fun enableContactSync(
    settingsViewModel: SettingsViewModel,
    showSyncingContactsSnack: () -> Job,
    waitingForPermission: MutableState<Boolean>
) {
    // Without an account the periodic sync is skipped, but the status is still saved as on.
    settingsViewModel.account?.run { enableContactsPeriodicSync(this) }
    settingsViewModel.saveContactSyncStatus(true)
    waitingForPermission.value = false
    showSyncingContactsSnack()
}
