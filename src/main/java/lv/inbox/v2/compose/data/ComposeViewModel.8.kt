package lv.inbox.v2.compose.data

import android.accounts.Account
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import lv.inbox.mailapp.rest.model.EmailAddress
import lv.inbox.mailapp.sync.ContactsSyncAdapterService
import lv.inbox.mailapp.sync.contacts.LocalAddressBook
import lv.inbox.mailapp.sync.contacts.LocalStorageException
import lv.inbox.mailapp.sync.contacts.entity.Email
import lv.inbox.mailapp.util.MailTo
import lv.inbox.v2.message.model.Message

@HiltViewModel
class ComposeViewModel @Inject constructor(
    private val localAddressBookFactory: LocalAddressBook.Factory
) : ViewModel() {

    companion object {
        private const val TAG = "ComposeViewModel"
    }

    internal val _subjectText = MutableStateFlow("")

    private val _messageText = MutableStateFlow("")
    private val _composeAction = MutableStateFlow(ComposeAction.NEW.action)

    private val _initialBodyText = MutableStateFlow("")

    private var messageReference: Message? = null

    private val contactsList: StateFlow<List<ContactChipData>>

    /**
     * Returns as soon as the coroutine is launched. The work runs in viewModelScope, so it is
     * cancelled when the ViewModel is cleared. Steps run in order: main-thread setup, then the IO
     * step, then the quoted reply text.
     */
    suspend fun prepareReplyAll(message: Message, receivedDate: String, context: Context) {
        try {
            viewModelScope.launch(Dispatchers.IO) {
                withContext(Dispatchers.Main) {
                    prepareReplyAllOnMain(message)
                }
                // Set after the main-thread step and before the IO step. prepareReply sets it
                // before both steps.
                messageReference = message
                withContext(Dispatchers.IO) {
                    prepareReplyAllOnIo(message)
                }
                this@ComposeViewModel.setReplyTextView(
                    context.getString(ComposeAction.REPLY.resourceName), receivedDate, true
                )
            }
        } catch (th: Throwable) {
            if (th.message != null) {
                Log.e(TAG, th.message!!)
            }
        }
    }


    /**
     * Save the email addresses that are not yet among the contacts to the system
     * address book and trigger a contacts sync.
     *
     * @param emailsWithNames Map of email -> display name
     */
    @Throws(LocalStorageException::class)
    private fun saveContactsToSystem(account: Account, emailsWithNames: Map<String, String>) {
        val existingEmails = contactsList.value.mapNotNull { it.contact.email?.lowercase() }.toSet()
        val newEmails = emailsWithNames.keys.filter { it !in existingEmails }
        
        // With nothing new, no address book is opened, nothing is committed and no sync is
        // requested.
        if (newEmails.isEmpty()) return
        
        Log.d(TAG, "Found ${newEmails.size} new emails to add for sync")
        
        val localAddressBook = localAddressBookFactory.createLocal(account)
        
        for (email in newEmails) {
            // A failure on one address is logged and skipped. The others are still added and
            // committed.
            try {
                val newRawContact = lv.inbox.mailapp.sync.contacts.entity.Contact()
                // A missing or blank name falls back to the address, so every contact gets a
                // display name.
                val displayName = emailsWithNames[email]?.takeIf { it.isNotBlank() } ?: email
                newRawContact.setDisplayName(displayName)
                
                val newEmail = Email().apply {
                    setAddress(email)
                    setPrimary(true)
                    setTypeCode(ContactsContract.CommonDataKinds.Email.TYPE_HOME)
                }
                newRawContact.addEmail(newEmail)
                newRawContact.generateSyncTag()
                
                localAddressBook.addIfNotExists(newRawContact)
                Log.d(TAG, "Added email for sync: $email")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to add email: $email", e)
            }
        }
        
        // Commits once for the whole batch. Exceptions thrown here or in createLocal are outside
        // the per-email handler and reach the caller.
        localAddressBook.commit()
        
        // Request a contacts sync for the added emails
        val settings = Bundle()
        settings.putBoolean(ContactsSyncAdapterService.CHANGE_SYNC, true)
        // Only asks the system to schedule a contacts sync for the account, with the flag above in
        // the extras. The sync runs later and on its own.
        ContentResolver.requestSync(
            account,
            ContactsContract.AUTHORITY,
            settings
        )
        Log.d(TAG, "Contact sync requested for ${newEmails.size} new emails")
    }

    private fun prepareToForShare(intent: Intent) {
        val stringArrayListExtra = intent.getStringArrayListExtra("android.intent.extra.EMAIL")
        // A missing or empty list leaves the recipients unchanged.
        if (!(stringArrayListExtra == null || stringArrayListExtra.isEmpty())) {
            for (str in stringArrayListExtra) {
                setChipsFromReply(EmailAddress("", str), EmailType.TO)
            }
        }
    }

    suspend fun prepareShare(intent: Intent, context: Context) {
        val data = intent.getData()
        // Subject and body from mailto data are applied only when present. Recipients from the
        // email extra are added after the mailto ones.
        if (MailTo.isMailTo(data)) {
            val parseMailto = MailTo.parse(data)
            if (parseMailto.subject != null) {
                this._subjectText.value = parseMailto.subject!!
            }
            if (parseMailto.body != null) {
                this._messageText.value = parseMailto.body!!
            }
            for (address in parseMailto.to) {
                setChipsFromReply(EmailAddress("", address!!.toEncodedString()), EmailType.TO)
            }
        }
        prepareToForShare(intent)
        // May be null. It is passed through unchanged to the main-thread step.
        val stringExtra = intent.getStringExtra("android.intent.extra.TEXT")
        this._composeAction.value = ComposeAction.SHARE.action
        withContext(Dispatchers.Main) {
            prepareShareOnMain(
                intent,
                context,
                stringExtra
            )
        }
    }

    /**
     * Handle mailto: deep link - prefill compose fields from mailto data.
     * 
     * Supports formats:
     * - mailto:address@example.com
     * - mailto:?subject=Hi&body=Hello
     * - mailto:address@example.com?subject=Hi&body=Hello
     * - mailto:address@example.com?cc=cc@example.com&bcc=bcc@example.com
     */
    suspend fun prepareMailTo(uri: Uri) {
        android.util.Log.d(TAG, "prepareMailTo: uri=$uri, isMailTo=${MailTo.isMailTo(uri)}")
        // A non-mailto URI leaves every compose field untouched.
        if (!MailTo.isMailTo(uri)) {
            return
        }
        
        val mailto = MailTo.parse(uri)
        
        // Parse email addresses - to field can have multiple addresses
        val toAddresses = mailto.to
        val subject = mailto.subject
        // -1 marks a missing body, so the log can tell it apart from an empty body of length 0.
        val bodyLen = mailto.body?.length ?: -1
        android.util.Log.d(TAG, "prepareMailTo parsed: to=$toAddresses, subject=$subject, bodyLen=$bodyLen, bodyHead=${mailto.body?.take(80)}")
        
        // Set subject
        mailto.subject?.let {
            _subjectText.value = it
        }
        
        // Set body with URLs turned into clickable links
        mailto.body?.let { body ->
            val clickableBody = linkifyUrls(body)
            android.util.Log.d(TAG, "prepareMailTo: linkedBodyLen=${clickableBody.length}, set _initialBodyText")
            _messageText.value = clickableBody
            // The same linkified body becomes both the editable text and the initial text.
            _initialBodyText.value = clickableBody
        }
        
        // Set recipients
        for (address in mailto.to) {
            // Recipients get an empty display name and are added in encoded form.
            setChipsFromReply(EmailAddress("", address!!.toEncodedString()), EmailType.TO)
        }
        
        // Set CC recipients
        for (address in mailto.cc) {
            setChipsFromReply(EmailAddress("", address!!.toEncodedString()), EmailType.CC)
        }
        
        // Set BCC recipients
        for (address in mailto.bcc) {
            setChipsFromReply(EmailAddress("", address!!.toEncodedString()), EmailType.BCC)
        }
    }

    suspend fun prepareMultipleShare(uris: List<Uri>, context: Context) {
        withContext(Dispatchers.Main) {
            onFilePathsListChange(uris, context)
        }
    }

    suspend fun prepareReply(message: Message, receivedDate: String, context: Context) {
        println("adssssssssssssssss")

        try {
            viewModelScope.launch(Dispatchers.IO) {
                messageReference = message
                withContext(Dispatchers.Main) {
                    prepareReplyOnMain(message)
                }
                withContext(Dispatchers.IO) {
                    prepareReplyOnIo(message, context, receivedDate)
                }
            }
        } catch (th: Throwable) {
            if (th.message != null) {
                Log.e(TAG, th.message!!)
            }
        }
    }

    private suspend fun setReplyTextView(prepString: String, receivedDate: String, isReply: Boolean) {
        val quotedMessage = getQuotedMessage(prepString, isReply, receivedDate)
        // The quoted text is built on the caller's dispatcher. Only the emit happens on Main.
        withContext(Dispatchers.Main) {
            _replyHtmlText.emit(quotedMessage)
        }
    }
}
