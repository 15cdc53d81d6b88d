/*
 * Toggles contact sync on tap. Without contact permission it requests READ_CONTACTS and
 * WRITE_CONTACTS and stores sync as off. Otherwise it flips the saved status, enables or disables
 * periodic sync for the account to match, and shows the syncing snackbar only when sync is turned
 * on.
 */
package lv.inbox.v2.settings.ui

import android.Manifest
import androidx.compose.runtime.State
import kotlinx.coroutines.Job
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.settings.SettingsViewModel

class OtherSectionContactSyncAction(
    private val permissionViewModel: PermissionViewModel,
    private val settingsViewModel: SettingsViewModel,
    private val isContactSyncIsOn: State<Boolean>,
    private val showSyncingContactsSnack: () -> Job,
) : () -> Unit {
    override fun invoke() {
        if (!permissionViewModel.contactPermissionGranted.value) {
            permissionViewModel.requestPermission(
                listOf(
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS,
                ),
            )
            settingsViewModel.saveContactSyncStatus(false)
        } else if (isContactSyncIsOn.value != true) {
            // Both granted branches dereference the account with !!, so a null account throws
            // after the status has already been saved.
            settingsViewModel.saveContactSyncStatus(true)
            enableContactsPeriodicSync(settingsViewModel.account!!)
            // The Job returned by the snackbar launcher is not kept, so the snackbar cannot be
            // cancelled from here.
            showSyncingContactsSnack()
        } else {
            settingsViewModel.saveContactSyncStatus(false)
            disableContactsPeriodicSync(settingsViewModel.account!!)
        }
    }
}
