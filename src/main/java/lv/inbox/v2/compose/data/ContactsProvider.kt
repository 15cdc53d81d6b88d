/*
 * Queries the contacts provider's email filter URI for the encoded address and returns the photo
 * URI from the first matching row. A thrown error, such as a missing contacts permission, gives
 * null, and so do an empty result and a row with no photo.
 */
package lv.inbox.v2.compose.data

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** Looks up the device contact photo of an address. */
class ContactsProvider @Inject constructor(@ApplicationContext private val context: Context) {
    fun getContactUri(email: String): Uri? = runCatching {
        context.contentResolver.query(
            Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(email)),
            arrayOf(ContactsContract.CommonDataKinds.Email.PHOTO_URI), null, null, null
        )?.use { if (it.moveToFirst()) it.getString(0)?.let(Uri::parse) else null }
    }.getOrNull()
}
