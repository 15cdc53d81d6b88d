package lv.inbox.v2.compose.data

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.Date
import java.util.LinkedList
import java.util.UUID
import javax.inject.Inject
import javax.mail.inbox.Address
import javax.mail.inbox.AddressException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import lv.inbox.mailapp.rest.model.Contact
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.message.model.ComposeAttachment
import lv.inbox.v2.message.model.InternetAddress
import lv.inbox.v2.message.model.MessageData
import lv.inbox.v2.outbox.model.OutboxModel
import lv.inbox.v2.settings.SettingsDataStore

@HiltViewModel
class ComposeViewModel @Inject internal constructor(
    internal val accountManagerSingleton: AccountManagerSingleton,
    private val settingsDataStore: SettingsDataStore,
) : ViewModel() {
    companion object

    private val _composeAction = MutableStateFlow(0)
    private val _replyHtmlText = MutableStateFlow("")
    private val _messageText = MutableStateFlow("")
    internal val _subjectText = MutableStateFlow("")

    fun setSubject(subject: String) {
        viewModelScope.launch { _subjectText.emit(subject) }
    }

    @SuppressLint("StaticFieldLeak")
    private val emailsState: MutableState<EmailState> = mutableStateOf(EmailState())

    suspend fun saveDraft(context: Context) {
        _composeAction.value = ComposeAction.DRAFT.action
        createSend(context)
    }

    private suspend fun waitForWorkCompletion(context: Context, workRequestId: UUID): WorkInfo {
        val workManager = WorkManager.getInstance(context)
        // filterNotNull skips the null emitted while the id is unknown. If the work never
        // finishes, this suspends until the caller is cancelled.
        return withContext(Dispatchers.IO) {
            // Suspends until the work request reaches a finished state
            workManager.getWorkInfoByIdFlow(workRequestId)
                .filterNotNull()
                .first { it.state.isFinished }
        }
    }

    private suspend fun saveNewEmailsAndSync(
        context: Context,
        toAddresses: List<InternetAddress>,
        ccAddresses: List<InternetAddress>,
        bccAddresses: List<InternetAddress>
    ) {
        withContext(Dispatchers.IO) {
            try {
                // Check if the setting is enabled
                val isSaveContactEnabled = settingsDataStore.saveContactOnSend.first()
                if (!isSaveContactEnabled) return@withContext

                // Get the active account
                val account = accountManagerSingleton.getActiveAccountOrNull() ?: return@withContext

                // Filter and dedup emails (email -> name)
                val emailNames = mutableMapOf<String, String?>()
                val allAddresses = toAddresses + ccAddresses + bccAddresses

                allAddresses.forEach { address ->
                    val email = address.address.lowercase()
                    if (email.isNotBlank()) {
                        // A blank display name is stored as null so a later named entry can
                        // replace it.
                        val name = address.personal?.takeIf { it.isNotBlank() }
                        // If we already have this email, prefer one with a name
                        if (!emailNames.containsKey(email) || (emailNames[email] == null && name != null)) {
                            emailNames[email] = name
                        }
                    }
                }

                if (emailNames.isEmpty()) return@withContext

                // Check if contact syncing is allowed
                val contactsAuthority = "com.android.contacts"
                // getIsSyncable returns a negative value when the state is unknown, so unknown
                // counts as not syncable here.
                val isSyncable = ContentResolver.getIsSyncable(account, contactsAuthority) > 0
                val isSyncAutomatically = ContentResolver.getSyncAutomatically(account, contactsAuthority)

                // Contacts go to the system provider only when sync is both allowed and automatic.
                // Otherwise they are kept locally.
                if (isSyncable && isSyncAutomatically) {
                    saveContactsToSystem(account, emailNames)
                } else {
                    saveContactsLocally(account, emailNames)
                }
            } catch (e: Exception) {
                Log.e("ComposeViewModel", "Error in saveNewEmailsAndSync", e)
            }
        }
    }

    fun ToOutboxModel(
        accountName: String,
        action: Int,
        messageData: MessageData,
        sendOn: Date
    ): OutboxModel {
        val json = Json
        val list = json.encodeToString(ListSerializer(InternetAddress.serializer()), messageData.toInetAddress)
        // Each new outbox entry starts with trys = 0. hasUnuploadedAttachment is true whenever
        // there is any attachment.
        return OutboxModel(
            accountID =  accountName,
            uid= action,
            action =  composeActionFlag.value ,
            json = json.encodeToString(MessageData.serializer(), messageData),
            subject = messageData.subject,
            to =  list,
            modifiedDate = Date(System.currentTimeMillis()).time,
            trys = 0,
            sendOn = sendOn.time,
            folderId = messageData.folder,
            originalUID = messageData.msguid,
            attachemntCloudSaved = messageData.attachemntNetwork ,
            hasUnuploadedAttachment = messageData.attachments.isNotEmpty(),
            emailFrom = if (messageData.emailFrom != null) json.encodeToString(
                ListSerializer(InternetAddress.serializer()),
                messageData.emailFrom
                ) else ""
            )
    }


    private fun getMessageWithSignature(): String {
        // Editor controls are stripped first, then the signature and reply marker comments are
        // removed from the outgoing HTML.
        val html = stripSharedLinkEditorControls(_messageText.value)
            .replace("<!-- SIGNATURE_START -->", "")
            .replace("<!-- SIGNATURE_END -->", "")
            .replace("<!-- REPLY_START -->", "")
            .replace("<!-- REPLY_END -->", "")
        // The quoted reply is appended only when the body does not already contain it, so it is
        // never added twice.
        return if (_replyHtmlText.value.isNotEmpty() && !html.contains(_replyHtmlText.value))
                "$html<br><br>${_replyHtmlText.value}"
            else html
    }

    private fun stripSharedLinkEditorControls(html: String): String {
        // This removes the whole remove button, then the link, spacer and caret marker attributes,
        // then any contenteditable="false". Matching ignores case and accepts either quote style.
        return html
            .replace(
                Regex(
                    """<button\b(?=[^>]*\bdata-inbox-files-remove=["']true["'])[\s\S]*?</button>""",
                    RegexOption.IGNORE_CASE
                ),
                ""
            )
            .replace(
                Regex("""\sdata-inbox-files-(link|spacer|caret)=["']true["']""", RegexOption.IGNORE_CASE),
                ""
            )
            .replace(
                Regex("""\scontenteditable=["']false["']""", RegexOption.IGNORE_CASE),
                ""
            )
    }


    private fun toInetAddressAndroidLollipop(): List<InternetAddress> {
            return emailsState.value.toEmailChips.map {
                it.contact
            }.let {
                listOfContactsToInternetAddressArray(it)
            }
    }


    private fun ccInetAddressAndroidLollipop(): List<InternetAddress> {
        return emailsState.value.ccEmailChips.map {
            it.contact
        }.let {
            listOfContactsToInternetAddressArray(it)
        }
    }

    private fun bccInetAddressAndroidLollipop(): List<InternetAddress> {
        return emailsState.value.bccEmailChips.map {
            it.contact
        }.let {
            listOfContactsToInternetAddressArray(it)
        }
    }

    private fun toInetAddress(): List<InternetAddress> {
        return emailsState.value.toEmailChips.map {
            it.contact
        }.let {
            listOfContactsToInternetAddressArray(it)
        }
    }


    private fun ccInetAddress(): List<InternetAddress> {
        return emailsState.value.ccEmailChips.map {
            it.contact
        }.let {
            listOfContactsToInternetAddressArray(it)
        }
    }

    private fun bccInetAddress(): List<InternetAddress> {
        return emailsState.value.bccEmailChips.map {
            it.contact
        }.let {
            listOfContactsToInternetAddressArray(it)
        }
    }

    @Throws(AddressException::class)
    private fun listOfContactsToInternetAddressArray(
        toEmailChips: List<Contact>,
    ): List<InternetAddress> {
        val emailList = LinkedList<InternetAddress>()
        for (entry in toEmailChips) {
            try {
                // One entry may parse into several addresses, and each one gets that entry's name.
                // An entry that fails to parse is dropped without failing the list.
                val list = Address.parse(entry.email)
                for (item: Address in list) {
                    emailList.add(InternetAddress(item.address, entry.name))
                }
            } catch (_: Exception) {
            }
        }
        return emailList
    }

    fun attachmentSize(attachments: List<ComposeAttachment> ): Long {
        // An empty list gives 0.
        var size = 0L
        for (attachment in attachments)
            size += attachment.size
        return size
    }

    /**
     * The limit is 50 * 1024 * 1024 = 52,428,800 bytes. A total of exactly that size is rejected
     * because the comparison is strict.
     */
    fun isValidAttachmentSize(attachments: List<ComposeAttachment> = attachmentState.composeAttachment): Boolean =  attachmentSize(attachments) < 50 * 1024 *1024

    sealed interface NavEvent {
        data object Back : NavEvent
    }

}
