/*
 * Asks ContentResolver for an immediate sync of each authority whose switch is on, using the view
 * model's account. Without an account, or with both switches off, nothing is requested. The manual
 * extra skips backoff and auto-sync settings, and the expedited one puts the request ahead of
 * queued syncs.
 */
package lv.inbox.v2.settings.ui

import android.content.ContentResolver
import android.os.Bundle
import android.provider.ContactsContract
import lv.inbox.v2.settings.SettingsViewModel

/** Asks the system to sync now whatever sync is on for the account. */
class OtherSectionSyncSettingsAction(
    private val settingsViewModel: SettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        val account = settingsViewModel.account ?: return
        val extras = Bundle().apply {
            putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
            putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true)
        }
        if (settingsViewModel.isContactSyncOn.value) {
            ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras)
        }
        if (settingsViewModel.isCalendarSyncOn.value) {
            ContentResolver.requestSync(account, "com.android.calendar", extras)
        }
    }
}
