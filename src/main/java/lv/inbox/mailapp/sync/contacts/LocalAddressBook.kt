package lv.inbox.mailapp.sync.contacts

import android.accounts.Account
import android.content.ContentProviderOperation
import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import lv.inbox.mailapp.sync.contacts.entity.Contact

/** The account's raw contacts in the device address book; additions are written on [commit]. */
class LocalAddressBook(private val context: Context, private val account: Account) {
    private val operations = ArrayList<ContentProviderOperation>()

    private fun exists(address: String): Boolean =
        context.contentResolver.query(
            ContactsContract.Data.CONTENT_URI, arrayOf(ContactsContract.Data._ID),
            "${ContactsContract.Data.MIMETYPE} = ? AND ${CommonDataKinds.Email.ADDRESS} = ?",
            arrayOf(CommonDataKinds.Email.CONTENT_ITEM_TYPE, address), null
        )?.use { it.count > 0 } ?: false

    fun addIfNotExists(contact: Contact) {
        if (contact.emails.all { exists(it.address) }) return
        val back = operations.size
        operations += ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
            .withValue(ContactsContract.RawContacts.SYNC1, contact.syncTag)
            .build()
        operations += ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, back)
            .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, contact.displayName)
            .build()
        for (email in contact.emails) {
            operations += ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, back)
                .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.Email.ADDRESS, email.address)
                .withValue(CommonDataKinds.Email.TYPE, email.typeCode)
                .withValue(ContactsContract.Data.IS_PRIMARY, if (email.primary) 1 else 0)
                .build()
        }
    }

    @Throws(LocalStorageException::class)
    fun commit() {
        if (operations.isEmpty()) return
        try {
            context.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
        } catch (e: Exception) {
            throw LocalStorageException("Couldn't write contacts", e)
        } finally {
            operations.clear()
        }
    }

    class Factory @Inject constructor(@ApplicationContext private val context: Context) {
        fun createLocal(account: Account) = LocalAddressBook(context, account)
    }
}
