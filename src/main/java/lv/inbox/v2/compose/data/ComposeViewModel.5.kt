package lv.inbox.v2.compose.data

import android.content.ContentResolver
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

import lv.inbox.mailapp.dal.contact.ContactDataSource
import lv.inbox.mailapp.dal.contact.NoopContactDataSource
import lv.inbox.mailapp.rest.model.Contact
import lv.inbox.v2.compose.api.AliasSignatureService
import lv.inbox.v2.compose.model.Alias
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.sync.contacts.data.LocalSentContactDao

@HiltViewModel
class ComposeViewModel
@Inject
constructor(
    private val aliasSignatureApiService: AliasSignatureService,
    private val contactsProvider: ContactsProvider,
    private val accountManagerSingleton: AccountManagerSingleton,
    private val contactDataSourceFactory: ContactDataSource.Factory,
    private val localSentContactDao: LocalSentContactDao,
) : ViewModel() {
    companion object {
        var state  =
            UiState()

        val recipients = mutableListOf<ContactChipData>()

        val contactSuggestionList = mutableStateListOf<ContactChipData>()
    }


    private val _alias = MutableStateFlow(Alias())

    private val _personalFrom = MutableStateFlow<String?>("")
    private val _fromMail = MutableStateFlow<String?>("")
    private val _signatureId = MutableStateFlow<String?>("")
    private val _contactSuggestionList = MutableStateFlow<List<ContactChipData>>(emptyList())

    private var contactDataSource: ContactDataSource? = null

    fun initAlias() =
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val alias = aliasSignatureApiService.readAlias()
                // When the first identity has no signature id, the account name is used as both
                // the display name and the sender address, and the default Alias() is kept.
                if (alias.identities?.get(0)?.signature_id.isNullOrEmpty()) {
                    _personalFrom.emit(getAccount()?.name)
                    _fromMail.emit(getAccount()?.name)
                } else {
                    _alias.emit(alias)
                    _signatureId.emit(
                        alias.identities
                            ?.get(alias.default_identity)
                            ?.signature_id,
                    )
                    _personalFrom.emit(
                        alias.identities
                            ?.get(alias.default_identity)
                            ?.fullname,
                    )
                    _fromMail.emit(
                        alias.identities
                            ?.get(alias.default_identity)
                            ?.fromemail,
                    )
                }
                // Runs after either branch, so the signature is applied with whatever sender
                // values were just emitted.
                addSignature()
            } catch (e: Throwable) {
                // Only failures that carry a message are logged. Others are dropped silently.
                e.message?.let {
                    Log.e("ComposeViewModel", buildString { append(it) })
                }
            }
        }

    /**
     * Returns `true` if a contacts sync is currently active or pending for the
     * active account.
     */
    fun isContactsSyncInProgress(): Boolean {
        // With no active account there is nothing to sync, so this reports false.
        val account = accountManagerSingleton.getActiveAccountOrNull() ?: return false
        return ContentResolver
            .isSyncActive(account, android.provider.ContactsContract.AUTHORITY) ||
            ContentResolver
                .isSyncPending(account, android.provider.ContactsContract.AUTHORITY)
    }

    /**
     * Ensures [contactDataSource] is ready for the current account.
     *
     * A cached [NoopContactDataSource] is not kept: it is replaced by a new
     * source from the factory on every call, so a real source can be picked up later.
     */
    private fun ensureContactDataSource(): ContactDataSource? {
        val account = accountManagerSingleton.getActiveAccountOrNull()
        // Without an account the cached source is left unchanged, and callers skip the provider
        // query.
        if (account == null) {
            return null
        }
        if (contactDataSource == null || contactDataSource is NoopContactDataSource) {
            contactDataSource = contactDataSourceFactory.create(account)
        }
        return contactDataSource
    }

    internal suspend fun checkContactAvailability(inputText: String) {
        if (inputText.isBlank()) return
        try {
            val suggestions =
                withContext(Dispatchers.IO) {
                    val results = ArrayList<ContactChipData>()
                    val seen = HashSet<String>()

                    // Query the contact data source off the Main thread.
                    val dataSource = ensureContactDataSource()
                    if (dataSource != null) {
                        val cursor = dataSource.findByNameOrEmail(inputText)
                        cursor?.use {
                            var providerCount = 0
                            // Caps provider results at 20. Rows that yield no contact or an empty
                            // email do not count toward the cap, because only added rows increase
                            // the count.
                            while (cursor.moveToNext() && providerCount < 20) {
                                val contact = dataSource.cursorToContact(cursor) ?: continue
                                contact.email?.takeIf { it.isNotEmpty() }?.let { email ->
                                    results.add(
                                        ContactChipData(
                                            contact = contact,
                                            photoUri = contactsProvider.getContactUri(email),
                                        ),
                                    )
                                    seen.add(email.lowercase())
                                    providerCount++
                                }
                            }
                        }
                    }

                    // --- Local sent-contact auto-suggestions ---
                    val account = accountManagerSingleton.getActiveAccountOrNull()
                    // Sent contacts are searched per account name with their own limit of 20, so
                    // the combined list can hold up to 40 entries, provider results first.
                    if (account != null) {
                        for (sentContact in
                            localSentContactDao.search(account.name, inputText, 20)) {
                            // The set holds lowercased addresses already shown, so a sent contact
                            // whose email matches a provider result or an earlier sent contact,
                            // ignoring case, is skipped.
                            if (seen.add(sentContact.email.lowercase())) {
                                results.add(
                                    ContactChipData(
                                        contact =
                                            Contact(
                                                sentContact._id?.toString(),
                                                sentContact.name,
                                                sentContact.email,
                                                sentContact.email,
                                            ),
                                        photoUri = null,
                                    ),
                                )
                            }
                        }
                    }

                    results
                }
            // Set only after the whole query succeeds. On blank input or an error, the previous
            // suggestions stay in place.
            _contactSuggestionList.value = suggestions
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.e("ComposeViewModel", "checkContactAvailability failed", t)
        }
    }

    /**
     * Looks up contacts whose name or email matches [inputText] and returns at most
     * [limit] of them; contacts without an email are skipped.
     */
    suspend fun checkContactSyncName(
        inputText: String,
        limit: Int = Int.MAX_VALUE,
    ): SnapshotStateList<ContactChipData> {
        val contacts: SnapshotStateList<ContactChipData> =
            mutableStateListOf<ContactChipData>()

        val dataSource = ensureContactDataSource()
        dataSource?.findByNameOrEmail(inputText)?.use { cursor ->
            println(cursor.count)
        }
        val cursor = dataSource?.findByNameOrEmail(inputText)
        cursor?.let {
            var processed = 0
            // The limit counts only contacts that have an email. The default of Int.MAX_VALUE
            // means every matching row is read.
            while (it.moveToNext() && processed < limit) {
                val contact = dataSource?.cursorToContact(it) ?: continue
                val email = contact.email
                if (email.isNullOrEmpty()) continue
                val photoUri = contactsProvider.getContactUri(email)
                contacts.add(ContactChipData(contact = contact, photoUri = photoUri))
                processed++
            }
        }
        // The cursor is closed only after the loop has finished reading it.
        cursor?.close()

        return contacts
    }

}
