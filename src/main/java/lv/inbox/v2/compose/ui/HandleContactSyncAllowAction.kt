/*
 * Runs when the user agrees to contact sync. With the contacts permission granted, it turns on
 * periodic sync, saves the status and returns the Job of the syncing snackbar. Otherwise it marks
 * that a permission answer is awaited and either requests the read and write contacts permissions
 * or opens the app settings screen.
 */
package lv.inbox.v2.compose.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Job
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.compose.data.appSettings
import lv.inbox.v2.settings.SettingsViewModel
import lv.inbox.v2.settings.ui.enableContactsPeriodicSync

class HandleContactSyncAllowAction(
    private val settingsViewModel: SettingsViewModel,
    private val showSyncingContactsSnack: () -> Job,
    private val activity: Activity?,
    private val permissionViewModel: PermissionViewModel,
    private val contactsGranted: State<Boolean>,
    private val waitingForPermission: MutableState<Boolean>,
    private val permissionAlreadyRequested: MutableState<Boolean>,
    private val context: Context
) : () -> Any? {
    override fun invoke(): Any? {
        return if (contactsGranted.value) {
            // With no account, periodic sync is skipped but the status is still saved as on.
            settingsViewModel.account?.let { enableContactsPeriodicSync(it) }
            settingsViewModel.saveContactSyncStatus(true)
            showSyncingContactsSnack()
        } else {
            waitingForPermission.value = true
            // Settings opens only after an earlier request and once the rationale is no longer
            // offered; the first tap always requests, and a null activity makes this false, so the
            // request path runs.
            val shouldNotAskAgain = permissionAlreadyRequested.value &&
                    activity?.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) == false
            if (shouldNotAskAgain) {
                // The user declined permanently, so only the app settings screen can grant it now
                activity?.appSettings()?.let { context.startActivity(it) }
            } else {
                permissionAlreadyRequested.value = true
                permissionViewModel.requestPermission(
                    listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
                )
                Unit
            }
        }
    }
}
