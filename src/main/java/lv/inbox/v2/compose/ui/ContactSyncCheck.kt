/*
 * Runs on opening the compose screen to either preload contacts or suggest contact sync. It does
 * nothing while the sync setting is still unknown. When permission is granted and sync is on, it
 * loads contacts in the background. Otherwise it shows the suggestion snackbar, rate-limited to
 * once a week through a stored timestamp.
 */
package lv.inbox.v2.compose.ui

import android.text.format.DateUtils
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import lv.inbox.v2.compose.data.ComposeViewModel
import lv.inbox.v2.settings.SettingsViewModel

fun CoroutineScope.checkContactSync(
    showContactSyncSnackbar: () -> Job,
    settingsViewModel: SettingsViewModel,
    isContactSyncOn: State<Boolean?>,
    contactsGranted: State<Boolean>,
    composeViewModel: ComposeViewModel,
    lastShownTimestamp: State<Long>
) {
    // A null setting means it has not been loaded yet, so neither branch runs.
    val syncOn = isContactSyncOn.value ?: return
    if (contactsGranted.value && syncOn) {
        launch(Dispatchers.IO) {
            // Runs on the IO dispatcher, keeping contact loading off the main thread.
            composeViewModel.loadContacts(50)
        }
    } else {
        val now = System.currentTimeMillis()
        // Offer contact sync at most once a week
        if (now - lastShownTimestamp.value >= DateUtils.WEEK_IN_MILLIS) {
            showContactSyncSnackbar()
            // Saving the current time restarts the week window. For example, if it is shown at
            // time T, the next call shows it again only at T plus seven days or later.
            settingsViewModel.saveContactSyncSheetLastShown(now)
        }
    }
}
