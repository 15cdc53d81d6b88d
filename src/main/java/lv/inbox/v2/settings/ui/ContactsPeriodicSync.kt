/*
 * Turns the system's contacts sync for an account on or off. It sets whether the account is
 * syncable, sets automatic sync, and adds or removes a periodic sync that carries the CHANGE_SYNC
 * extra.
 */
package lv.inbox.v2.settings.ui

import android.accounts.Account
import android.content.ContentResolver
import android.os.Bundle
import android.provider.ContactsContract
import lv.inbox.mailapp.sync.ContactsSyncAdapterService

private fun contactsSyncExtras() = Bundle().apply {
    putBoolean(ContactsSyncAdapterService.CHANGE_SYNC, true)
}

/** Makes the account's contacts sync automatically and every 10 minutes. */
fun enableContactsPeriodicSync(account: Account) {
    ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1)
    ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true)
    // The period is given in seconds: 600 s is 10 minutes.
    ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, contactsSyncExtras(), 600)
}

/** Stops the account's contacts sync; the periodic entry is removed with the same extras it was added with. */
fun disableContactsPeriodicSync(account: Account) {
    // The system matches periodic syncs by account, authority and extras, so this builds the same
    // bundle as enable; a different bundle would leave the entry in place.
    ContentResolver.removePeriodicSync(account, ContactsContract.AUTHORITY, contactsSyncExtras())
    ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, false)
    ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 0)
}
