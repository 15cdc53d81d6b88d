package lv.inbox.v2.compose.data

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.Date
import java.util.LinkedList
import javax.inject.Inject
import javax.mail.inbox.AddressException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import lv.inbox.mailapp.dal.contact.ContactDataSource
import lv.inbox.mailapp.rest.model.Contact
import lv.inbox.mailapp.sync.contacts.LocalAddressBook
import lv.inbox.v2.compose.api.AliasSignatureService
import lv.inbox.v2.compose.model.Alias
import lv.inbox.v2.feedback.AttachmentScreenState
import lv.inbox.v2.folderlist.data.FolderUiBridge
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.message.MessageInteractor
import lv.inbox.v2.message.model.InternetAddress
import lv.inbox.v2.message.model.Message
import lv.inbox.v2.message.model.MessageData
import lv.inbox.v2.settings.SettingsDataStore
import lv.inbox.v2.sync.contacts.data.LocalSentContactDao
import lv.inbox.v2.worker.SyncDataWorker

@HiltViewModel
class ComposeViewModel @Inject constructor(
    private val aliasSignatureApiService: AliasSignatureService,
    private val contactsProvider: ContactsProvider,
    private val accountManagerSingleton: AccountManagerSingleton,
    private val messageInteractor: MessageInteractor,
    private val contactDataSourceFactory: ContactDataSource.Factory,
    private val localAddressBookFactory: LocalAddressBook.Factory,
    private val folderUiBridge: FolderUiBridge,
    private val settingsDataStore: SettingsDataStore,
    private val localSentContactDao: LocalSentContactDao,
) : ViewModel() {

    interface NavEvent {
        data object Back : NavEvent
    }

    private var contactDataSource: ContactDataSource? = null

    private var messageReference: Message? = null

    @SuppressLint("StaticFieldLeak")
    private val emailsState: MutableState<EmailState> = mutableStateOf(EmailState())

    private val _recomposeToggleState = MutableStateFlow(false)
    private val _alias = MutableStateFlow<Alias?>(null)
    private val _composeAction = MutableStateFlow(0)
    private val _composeActionFlag = MutableStateFlow("")
    private val _replyFocusEnable = MutableStateFlow(false)
    private val _isOutOfComposeView = MutableStateFlow(false)
    private val _iscomposeFirstRun = MutableStateFlow(true)
    private val _replyHtmlText = MutableStateFlow("")
    private val _messageText = MutableStateFlow("")
    private val _initialBodyText = MutableStateFlow("")

    private val _snackbarMessages = MutableSharedFlow<String>()
    val snackbarMessages: SharedFlow<String> = _snackbarMessages.asSharedFlow()

    private val _insertBodyHtml = MutableSharedFlow<String>()
    val insertBodyHtml: SharedFlow<String> = _insertBodyHtml.asSharedFlow()

    private val _personalFrom = MutableStateFlow<String?>(null)
    private val _fromMail = MutableStateFlow<String?>(null)
    private val _contactInput = MutableStateFlow("")
    private val _signatureId = MutableStateFlow("")
    private val _isSigFirst = MutableStateFlow(false)
    private val _showExtendedRecipient = MutableStateFlow(false)
    private val _signature = MutableStateFlow("")
    private val _signatureEditable = MutableStateFlow("")
    private val _signatureLoaded = MutableStateFlow(false)
    private val _mailTo = MutableStateFlow("")

    private val _subjectText = MutableStateFlow("")

    private val _contactSuggestionList = MutableStateFlow<List<ContactChipData>>(emptyList())
    private val _recipientRowFocus = MutableStateFlow<EmailType?>(null)

    var attachmentState: AttachmentScreenState by mutableStateOf(AttachmentScreenState())
        private set

    private val _contactsList = MutableStateFlow<List<ContactChipData>>(emptyList())
    val contactsList: StateFlow<List<ContactChipData>> = _contactsList.asStateFlow()

    private val _selectedContactsFromBottomMenu = MutableStateFlow<List<Contact>>(emptyList())
    private val _uri = MutableStateFlow<List<Uri>>(emptyList())
    private val _accessToken = MutableStateFlow("")
    private val navEvents = MutableSharedFlow<NavEvent>()

    /**
     * Saves new recipients, writes the message to the outbox, then schedules a send job only if
     * the outbox save reported success.
     */
    suspend fun createSend(context:Context){
        // Without an active account nothing is saved or queued and the call returns quietly.
        val send = accountManagerSingleton.getActiveAccountOrNull()
            ?: run {
                Log.w(TAG, "createSend aborted: no active account (account switch race or signed-out state)")
                return
            }
        val toInetAddress: List<InternetAddress>
        val ccInetAddress: List<InternetAddress>
        val bccInetAddress: List<InternetAddress>
        // Build.VERSION_CODES.R is API 30, so only devices above Android 11 use the first set of
        // address builders; R and below take the Lollipop variants.
        if (Build.VERSION.SDK_INT> Build.VERSION_CODES.R) {
            toInetAddress =  toInetAddress()
            ccInetAddress = ccInetAddress()
            bccInetAddress = bccInetAddress()
        }else{
            toInetAddress =  toInetAddressAndroidLollipop()
            ccInetAddress = ccInetAddressAndroidLollipop()
            bccInetAddress = bccInetAddressAndroidLollipop()
        }


        // Recipients are stored before the message is built, so they are kept even if the outbox
        // save later fails.
        saveNewEmailsAndSync(
            context = context,
            toAddresses = toInetAddress,
            ccAddresses = ccInetAddress,
            bccAddresses = bccInetAddress
        )

        if (toInetAddress.isEmpty() && ccInetAddress.isEmpty() && bccInetAddress.isEmpty()) {
            _composeAction.value == ComposeAction.DRAFT.action
        }
        val messageData = MessageData(
            subject = _subjectText.value,
            to = toInetAddress,
            cc = ccInetAddress,
            bcc = bccInetAddress,
            html = messageWithSignature
                ,
            from = listOf<InternetAddress>(InternetAddress(_fromMail.value?:send.name, _personalFrom.value?:"")),
            composeAttachment = attachmentState.composeAttachment,
            folderName = messageReference?.folder,
            msguid = messageReference?.msguid ?: 0L,
            fileNumber = 1,
            personalFrom = _personalFrom.value ?: "",
        )
        messageData.setAttachment(context)
        // sendOn is stamped when the message is queued, not when it actually leaves the device.
        val _outboxModel = ToOutboxModel(
            accountName = send.name,
            action = _composeAction.value,
            messageData = messageData,
            sendOn = Date()
        )

        var initiateSendLogic = false

        // collect suspends until the save flow completes, so the job is scheduled only after
        // saving ends. Only the last emitted result counts: a success followed by a failure leaves
        // sending off.
        messageInteractor.saveMessage(_outboxModel).collect{
            if(it is Result.Success<List<MessageModel>>){
                initiateSendLogic = true
                Log.i(TAG, "LOGREGSend email")
            }else{
                initiateSendLogic = false
            }
        }

        if(initiateSendLogic){
            val workManager = WorkManager.getInstance(context)
            // The job waits until a network connection exists.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val workRequest = OneTimeWorkRequestBuilder<SyncDataWorker>()
                .setInputData(workDataOf("MESSAGE_ACTION" to true))
                .setConstraints(constraints)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            // With a fixed name and KEEP, a send job that is already queued or running makes this
            // request a no-op instead of adding a second job.
            workManager.enqueueUniqueWork(
                "OutboxSendWork",
                ExistingWorkPolicy.KEEP,
                workRequest
            )
        }
    }

    /**
     * Entries that are empty after trimming or start with '+' are dropped; the remaining addresses
     * keep their order.
     */
    @Throws(AddressException::class)
    private fun getAddressFromEditField(contactList: List<ContactChipData>): List<InternetAddress> {
        val emailList: MutableList<InternetAddress> = LinkedList()
        // Split by comma and filter out empty addresses
        val addresses = contactList.stream().toString() .split(Regex(",")).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (text in addresses) {
            // This trim strips every character up to and including a space, so control characters
            // go too, not just spaces.
            val address = text.trim { it <= ' ' }
            // Skip phone numbers
            if (address != "" && !address.startsWith("+")) {
                val emailElement = InternetAddress(address)
                emailList.add(emailElement)
            }
        }
        return emailList
    }

    companion object {
        private const val OUTBOX_STAGE_DIR = "outbox-attachments"
        const val SEND_TO = "send_to"
        const val MSGUID = "msguid"
        const val FOLDER_NAME = "folder_name"
        const val COMPOSE_ACTION = "compose_action"

        const val TAG: String = "ComposeViewModel"
        const val RECEIVED_DATE_TIME: String = "RECEIVED_DATE_TIME"
    }
}
