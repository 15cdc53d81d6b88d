/*
 * Imports the device's e-mail contacts into the active account's address book on the server.
 * importContacts first checks for an active account that passes the isMailPlus check. It then
 * reads address rows from the contacts provider, gets a bearer token through
 * userAuthenticationBlocking, and posts the contacts as a JSON array. importedCount exposes how
 * many were sent once the server accepts them. Failures are only logged, so the count keeps its
 * previous value.
 */
package lv.inbox.v2.welcome.data

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.provider.ContactsContract
import android.util.Log
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import lv.inbox.mailapp.util.AppConf
import lv.inbox.v2.compat.userAuthenticationBlocking
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.rest.UserDataApiService
import lv.inbox.v2.userdata.data.isMailPlusAccount

/** Contact import into the account's address book, offered to Mail Plus accounts. */
@HiltViewModel
class WelcomeScreenViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val client: HttpClient,
    private val appConf: AppConf,
    private val accountManagerSingleton: AccountManagerSingleton,
) : ViewModel() {

    /**
     * One element of the posted array, encoded as {"name": ..., "email": ...}.
     */
    @Serializable
    class ImportedContact(val name: String, val email: String)

    /** Number of contacts the last import sent; null before any import. */
    private val _importedCount = MutableStateFlow<Int?>(null)
    /**
     * The import sheet collects this to switch its message once an import has succeeded.
     */
    val importedCount: StateFlow<Int?> = _importedCount.asStateFlow()

    /** Mail Plus as the account's last loaded user data holds it. */
    fun isMailPlus(account: Account, accountManager: AccountManager): Boolean =
        isMailPlusAccount(accountManager, account)

    /** Sends the device's contacts with an e-mail address to the active account's address book. */
    suspend fun importContacts() {
        /**
         * Without an active account there is nothing to import.
         */
        val account = accountManagerSingleton.getActiveAccountOrNull() ?: return
        val accountManager = AccountManager.get(context)
        /**
         * Accounts that fail the isMailPlus check return before any contact is read.
         */
        if (!isMailPlus(account, accountManager)) return
        try {
            // The contacts query, the blocking token call and the request all run on the IO
            // dispatcher, off the caller's thread.
            withContext(Dispatchers.IO) {
                val contacts = readDeviceContacts()
                // Without a token the import ends quietly after the contacts have been read, and
                // importedCount stays unchanged.
                val token = userAuthenticationBlocking(accountManager, account, appConf.getAccountType())?.token
                    ?: return@withContext
                val response = client.post(IMPORT_URL) {
                    header("Authorization", "Bearer $token")
                    contentType(ContentType.Application.Json)
                    // The list is encoded with the shared UserDataApiService.json settings, e.g.
                    // [{"name":"A","email":"a@x"}].
                    setBody(UserDataApiService.json.encodeToString(ListSerializer(ImportedContact.serializer()), contacts))
                }
                // A non-2xx status leaves the count untouched. Only a success records how many
                // contacts were sent, and zero is recorded too.
                if (response.status.isSuccess()) _importedCount.value = contacts.size
            }
        } catch (e: Exception) {
            // Errors from the query, the token fetch, the encoding or the request all end here and
            // are only logged.
            Log.e("WelcomeScreenViewModel", "Contact import failed", e)
        }
    }

    /**
     * Returns one entry per e-mail data row, so a contact with two addresses appears twice.
     */
    private fun readDeviceContacts(): List<ImportedContact> {
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY,
            ContactsContract.CommonDataKinds.Email.ADDRESS,
        )
        // A null cursor yields an empty list, which is still posted.
        val cursor = context.contentResolver.query(
            ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, null, null, null,
        ) ?: return emptyList()
        return cursor.use {
            buildList {
                while (it.moveToNext()) {
                    // Indexes follow the projection order: 0 is the display name and 1 is the
                    // address. Rows without an address are skipped.
                    val email = it.getString(1) ?: continue
                    // A missing display name is sent as an empty string.
                    add(ImportedContact(it.getString(0) ?: "", email))
                }
            }
        }
    }

    companion object {
        /**
         * An absolute endpoint, used as is and not built from appConf.
         */
        const val IMPORT_URL = "https://login.postbox.example/api/pub/user/contacts/import"
    }
}
