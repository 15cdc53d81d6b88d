/*
 * Holds a mail compose screen's state: TO, CC and BCC chips, subject, body and quoted HTML, sender
 * identity, signature and attachments, exposed as StateFlows and Compose state. Entry points such
 * as setMessage, prepareShare, prepareMailTo and prepareMultipleShare fill it from an earlier
 * message, a share intent or a mailto link, mostly in coroutines that keep running after the call
 * returns. createSend reads the chips and body, may record new recipients as contacts, saves an
 * OutboxModel through the message interactor and, after a successful save, enqueues a unique
 * network-bound send worker. Contact suggestions combine an account-bound contact source with
 * locally stored sent contacts.
 */
package lv.inbox.v2.compose.data

import android.accounts.Account
import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.format.DateUtils
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.mail.internet.AddressException
import javax.mail.internet.InternetAddress as Address
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import lv.inbox.mailapp.dal.contact.ContactDataSource
import lv.inbox.mailapp.dal.contact.NoopContactDataSource
import lv.inbox.mailapp.rest.model.Contact
import lv.inbox.mailapp.rest.model.EmailAddress as RestEmailAddress
import lv.inbox.mailapp.sync.ContactsSyncAdapterService
import lv.inbox.mailapp.sync.contacts.LocalAddressBook
import lv.inbox.mailapp.sync.contacts.LocalStorageException
import lv.inbox.mailapp.sync.contacts.entity.Email
import lv.inbox.mailapp.util.FileUtils
import lv.inbox.mailapp.util.MailTo
import lv.inbox.v2.compose.api.AliasSignatureService
import lv.inbox.v2.compose.model.Alias
import lv.inbox.v2.compose.model.Signature
import lv.inbox.v2.feedback.AttachmentScreenState
import lv.inbox.v2.folderlist.data.FolderUiBridge
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.message.MessageInteractor
import lv.inbox.v2.message.model.ComposeAttachment
import lv.inbox.v2.message.model.InternetAddress
import lv.inbox.v2.message.model.IsFileComposeAttachmentAdapter
import lv.inbox.v2.message.model.Message
import lv.inbox.v2.message.model.MessageData
import lv.inbox.v2.messagelist.model.EmailAddress
import lv.inbox.v2.outbox.model.OutboxModel
import lv.inbox.v2.settings.SettingsDataStore
import lv.inbox.v2.sync.contacts.data.LocalSentContact
import lv.inbox.v2.sync.contacts.data.LocalSentContactDao
import lv.inbox.v2.webdav.viewmodel.WebDavViewModel.Companion.EMAIL_ATTACHMENT_SIZE_LIMIT
import lv.inbox.v2.worker.SyncDataWorker
import org.unbescape.html.HtmlEscape
import org.unbescape.html.HtmlEscapeLevel
import org.unbescape.html.HtmlEscapeType
import timber.log.Timber

/**
 * Hilt supplies every constructor dependency. accountManagerSingleton and folderUiBridge are
 * internal rather than private, so other code in the module can read them through this view model.
 */
@HiltViewModel
class ComposeViewModel @Inject constructor(
    private val aliasSignatureApiService: AliasSignatureService,
    private val contactsProvider: ContactsProvider,
    internal val accountManagerSingleton: AccountManagerSingleton,
    private val messageInteractor: MessageInteractor,
    private val contactDataSourceFactory: ContactDataSource.Factory,
    private val localAddressBookFactory: LocalAddressBook.Factory,
    internal val folderUiBridge: FolderUiBridge,
    private val settingsDataStore: SettingsDataStore,
    private val localSentContactDao: LocalSentContactDao,
) : ViewModel() {

    /**
     * Navigation requests from the view model to the screen; the only case, Back, is emitted by
     * onSaveDraftAndExit after the draft has been saved.
     */
    sealed interface NavEvent {
        data object Back : NavEvent
    }

    /**
     * There is no replay and no extra buffer: emit suspends until every current collector has
     * taken the event, and an event emitted while nothing collects is lost.
     */
    private val navEvents = MutableSharedFlow<NavEvent>()

    /**
     * The message being replied to, forwarded or continued as a draft. createSend takes the folder
     * and msguid from it, and getQuotedMessage reads its sender and text with !!, so it must be
     * set before any quoted block is built.
     */
    private var messageReference: Message? = null

    private val _recomposeToggleState = MutableStateFlow(false)
    private val _alias = MutableStateFlow(Alias())
    /**
     * Integer code of a ComposeAction. createSend switches it to DRAFT when no field has a
     * recipient, and toOutboxModel stores it as the outbox entry's uid.
     */
    val _composeAction = MutableStateFlow<Int>(ComposeAction.NEW_MESSAGE.action)
    /**
     * Set to ANSWERED for replies and to FORWARDED for forwards by setMessage. toOutboxModel
     * stores it as the outbox entry's action string, so a new message keeps the empty string.
     */
    val _composeActionFlag = MutableStateFlow("")
    val _replyFocusEnable = MutableStateFlow(true)
    val _isOutOfComposeView = MutableStateFlow(false)
    val _iscomposeFirstRun = MutableStateFlow(true)
    /**
     * Quoted block built by getQuotedMessage. getMessageWithSignature appends it to the body only
     * when the body does not already contain it verbatim.
     */
    val _replyHtmlText = MutableStateFlow("")
    /**
     * Body HTML as last reported by the editor through sendMessageText; this is the text that
     * createSend sends.
     */
    val _messageText = MutableStateFlow("")
    /**
     * HTML used to seed the editor, set by attachSharedLink and prepareMailTo. Nothing here reads
     * it when sending; only _messageText is sent.
     */
    val _initialBodyText = MutableStateFlow("")
    /**
     * A replay of one hands the latest message to a collector that subscribes after it was
     * emitted, for example when the screen starts collecting late.
     */
    private val _snackbarMessages = MutableSharedFlow<String>(replay = 1)
    val snackbarMessages: SharedFlow<String> = _snackbarMessages.asSharedFlow()
    /**
     * There is no replay, so HTML emitted while nothing collects is dropped. The 64-slot buffer
     * lets tryEmit succeed without suspending while a collector is slow, and insertSharedLink
     * falls back to a suspending emit once the buffer is full.
     */
    private val _insertBodyHtml = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val insertBodyHtml: SharedFlow<String> = _insertBodyHtml.asSharedFlow()
    /**
     * Sender display name and address. Both are null until initAlias or setMessage sets them;
     * createSend then falls back to the account name as the address and to an empty name.
     */
    private val _personalFrom = MutableStateFlow<String?>(null)
    private val _fromMail = MutableStateFlow<String?>(null)
    /**
     * Text typed in the recipient field. The collector started in init debounces it and turns it
     * into _contactSuggestionList.
     */
    private val _contactInput = MutableStateFlow("")
    /**
     * Id of the chosen identity's signature. getSignature converts it with toInt, so a non-empty
     * value must be a numeric string, or the lookup throws.
     */
    private val _signatureId = MutableStateFlow<String?>(null)
    private val _isSigFirst = MutableStateFlow(false)
    val _showExtendedRecipient = MutableStateFlow(false)
    val _signature = MutableStateFlow("")
    val _signatureEditable = MutableStateFlow("")
    /**
     * Becomes true on every path through addSignature, whether it succeeds, skips a continued
     * draft, has no id or fails, so the UI can wait on this flag.
     */
    private val _signatureLoaded = MutableStateFlow(false)
    private val _mailTo = MutableStateFlow("")
    internal val _subjectText = MutableStateFlow("")
    private val _contactSuggestionList = MutableStateFlow<List<ContactChipData>>(emptyList())
    private val _recipientRowFocus = MutableStateFlow(EmailType.TO)
    /**
     * Compose state that holds the attachment list. onFilePathsListChange and discardDraft replace
     * it with a new object, and createSend reads its list when it builds the message.
     */
    var attachmentState by mutableStateOf(AttachmentScreenState())
    /**
     * Contacts loaded page by page through loadContacts. The filtered contactsList below is
     * derived from it, and saveContactsToSystem reads that filtered list to tell which addresses
     * are already known.
     */
    internal val _contactsList = MutableStateFlow<List<ContactChipData>>(emptyList())
    // Hides invalid chips and the active account's own address
    private val contactsList = _contactsList.map { list ->
        list.filterNot { contactChipData ->
            contactChipData.isNotValid
                        || contactChipData.emailAddress.equals(
                accountManagerSingleton.getActiveAccountOrNull()?.name.orEmpty(),
                ignoreCase = true
            )
        }
    }.distinctUntilChanged().stateIn(
        viewModelScope, SharingStarted.Eagerly, emptyList()
    )
    val _selectedContactsFromBottomMenu = MutableStateFlow<List<Contact>>(emptyList())
    private val _uri = MutableStateFlow<List<Uri>>(emptyList())
    private val _accessToken = MutableStateFlow<String>("")
    /**
     * Set for the active account in init and by ensureContactDataSource; a NoopContactDataSource
     * held here is replaced on the next ensureContactDataSource call. It is read and written from
     * IO coroutines.
     */
    private var contactDataSource: ContactDataSource? = null

    /**
     * Holds the TO, CC and BCC chip lists. addEmailChip and removeEmailChip always assign a copied
     * EmailState holding a new list, so Compose observes a new value rather than an in-place
     * change.
     */
    @SuppressLint("StaticFieldLeak")
    val emailsState = mutableStateOf(EmailState())
    /**
     * Runs once per view model. It takes the cached auth token when present, then on IO creates
     * the contact source and starts a collector that stays active until viewModelScope is
     * cancelled.
     */
    init {
        accountManagerSingleton.authToken?.let { _accessToken.value = it }
        viewModelScope.launch(Dispatchers.IO) {
            accountManagerSingleton.getActiveAccountOrNull()?.let { account ->
                contactDataSource = contactDataSourceFactory.create(account)
            }

            // Only a query that stays unchanged for 300 ms is searched; typing three characters in
            // quick succession starts one search, for the full three-character text.
            _contactInput
                .debounce(300)
                .collect {input ->
                _contactSuggestionList.value = when {
                    // Queries shorter than two characters, or no data source because no account
                    // was active, clear the suggestions; otherwise the first value of the search
                    // flow is used. checkContactAvailability writes the same list, so whichever
                    // finishes last is what is shown.
                    input.length >= 2 && contactDataSource != null -> contactDataSource!!.searchContacts(input).first()
                    else -> emptyList()
                }
            }
        }
    }

    /**
     * These public getters return the backing MutableStateFlow typed as a read-only StateFlow, so
     * outside code can collect but not assign through them.
     */
    val recomposeToggleState : StateFlow<Boolean>
        get() = _recomposeToggleState

    val alias : StateFlow<Alias>
        get() = _alias

    val composeAction : StateFlow<Int>
        get() = _composeAction

    val composeActionFlag : StateFlow<String>
        get() = _composeActionFlag

    val replyFocusEnable : StateFlow<Boolean>
        get() = _replyFocusEnable

    val isOutOfComposeView : StateFlow<Boolean>
        get() = _isOutOfComposeView

    val iscomposeFirstRun : StateFlow<Boolean>
        get() = _iscomposeFirstRun

    val replyHtmlText : StateFlow<String>
        get() = _replyHtmlText

    val messageText : StateFlow<String>
        get() = _messageText

    /**
     * Builds the HTML chip for a shared link: a block div holding a grey rounded span with an
     * optional 20-pixel icon, the link and a remove button, followed by a spacer div. The label,
     * URL and icon are all escaped at markup-significant level, so characters such as < and & in a
     * name appear as text rather than as markup.
     */
    private fun buildLinkChipHtml(url: String, name: String?, iconDataUri: String?): String {
        // A null or blank name, for example three spaces, falls back to the URL, so the link text
        // is the URL itself.
        val safeLabel = name?.takeIf { it.isNotBlank() } ?: url
        val escapedLabel = HtmlEscape.escapeHtml(
            safeLabel,
            HtmlEscapeType.HTML4_NAMED_REFERENCES_DEFAULT_TO_DECIMAL,
            HtmlEscapeLevel.LEVEL_1_ONLY_MARKUP_SIGNIFICANT
        )
        // The URL goes inside a double-quoted href, so any remaining double quote becomes &quot;
        // and cannot close the attribute early.
        val escapedUrl = HtmlEscape.escapeHtml(
            url,
            HtmlEscapeType.HTML4_NAMED_REFERENCES_DEFAULT_TO_DECIMAL,
            HtmlEscapeLevel.LEVEL_1_ONLY_MARKUP_SIGNIFICANT
        ).replace("\"", "&quot;")
        // With no icon, iconTag is empty and the link starts the chip; otherwise the image is
        // followed by an 8-pixel spacer span.
        val iconTag = iconDataUri?.let {
            val escapedIcon = HtmlEscape.escapeHtml(
                it,
                HtmlEscapeType.HTML4_NAMED_REFERENCES_DEFAULT_TO_DECIMAL,
                HtmlEscapeLevel.LEVEL_1_ONLY_MARKUP_SIGNIFICANT
            ).replace("\"", "&quot;")
            "<img src=\"$escapedIcon\" width=\"20\" height=\"20\" style=\"vertical-align:middle;border:0;flex-shrink:0;\" />" +
                "<span style=\"display:inline-block;width:8px;\"></span>"
        }.orEmpty()
        // The inline click handler removes the chip row and then its next sibling, but only if
        // that sibling is marked as a spacer, so the spacer div must stay directly after the row.
        // Inside the attribute, && is written as &amp;&amp;. RE.callback is called when present so
        // the editor learns of the change. onmousedown cancels the default action so the click
        // does not move editor focus, and contenteditable false keeps the button itself from being
        // edited.
        return "<div data-inbox-files-link=\"true\" style=\"display:block;clear:both;margin:0 10px 6px 0;line-height:1.4;\"><span style=\"position:relative;display:inline-block;max-width:100%;box-sizing:border-box;background:#ededed;border-radius:8px;padding:6px 14px 6px 12px;font-family:sans-serif;white-space:normal;overflow-wrap:anywhere;word-break:break-word;\">$iconTag<a href=\"$escapedUrl\" style=\"color:#007aff;text-decoration:underline;vertical-align:middle;overflow-wrap:anywhere;word-break:break-word;\">$escapedLabel</a>" +
            "<button type=\"button\" data-inbox-files-remove=\"true\" contenteditable=\"false\" aria-label=\"Remove link\" onmousedown=\"event.preventDefault();\" onclick=\"(function(btn){var row=btn.closest('[data-inbox-files-link]');var next=row?row.nextElementSibling:null;if(row){row.parentNode.removeChild(row);}if(next&amp;&amp;next.getAttribute('data-inbox-files-spacer')==='true'){next.parentNode.removeChild(next);}if(window.RE&amp;&amp;RE.callback){RE.callback();}})(this);return false;\" style=\"position:absolute;top:-5px;right:-9px;z-index:2;width:18px;height:18px;border:0;border-radius:9px;background:#8a8f98;color:#fff;font-size:14px;line-height:18px;padding:0;margin:0;text-align:center;font-family:sans-serif;\">&times;</button>" +
            "</span></div>" +
            "<div data-inbox-files-spacer=\"true\" style=\"display:block;clear:both;height:6px;line-height:6px;font-size:6px;\">&nbsp;</div>"
    }

    /**
     * Stores each recipient in the local sent-contact table under the account name, turning a null
     * name into an empty string. Every upsert has its own try, so one failing row is logged and
     * the others are still written; the final log counts all input entries, not only those saved.
     */
    private suspend fun saveContactsLocally(account: Account, emailNames: Map<String, String?>) {
        emailNames.forEach { (email, name) ->
            try {
                localSentContactDao.upsert(
                    LocalSentContact(
                        accountName = account.name,
                        email = email,
                        name = name.orEmpty()
                    )
                )
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save local contact: $email", e)
            }
        }
        Log.d(TAG, "Saved ${emailNames.size} recipients to local store")
    }

    /**
     * Replaces _initialBodyText with just this chip, so any initial body set earlier is lost;
     * insertSharedLink instead streams the chip into the open editor.
     */
    fun attachSharedLink(
        url: String,
        name: String?,
        iconDataUri: String? = null,
        snackbarMessage: String? = null
    ) {
        _initialBodyText.value = buildLinkChipHtml(url, name, iconDataUri)
        if (!snackbarMessage.isNullOrBlank()) {
            // tryEmit on this replay-one flow stores the message for a later collector; its
            // boolean result is not checked.
            _snackbarMessages.tryEmit(snackbarMessage)
        }
    }


    /**
     * Builds and queues the outgoing message in this order: read the chips, save new recipients as
     * contacts, switch to DRAFT when there are no recipients, build MessageData with the body plus
     * quoted reply, convert it to an OutboxModel, save it and, on success, enqueue the send
     * worker. With no active account it returns before doing any of this.
     */
    suspend fun createSend(context:Context){
        val activeAccount = accountManagerSingleton.getActiveAccountOrNull()
            ?: run {
                Log.w(TAG, "createSend aborted: no active account (account switch race or signed-out state)")
                return
            }
        val toInetAddress: List<InternetAddress>
        val ccInetAddress: List<InternetAddress>
        val bccInetAddress: List<InternetAddress>
        // Above Android 11 (API 30, R) the first helper set is used, otherwise the Lollipop-named
        // set. All six helpers map chip contacts through listOfContactsToInternetAddressArray.
        if (Build.VERSION.SDK_INT> Build.VERSION_CODES.R) {
            toInetAddress =  toInetAddress()
            ccInetAddress = ccInetAddress()
            bccInetAddress = bccInetAddress()
        }else{
            toInetAddress =  toInetAddressAndroidLollipop()
            ccInetAddress = ccInetAddressAndroidLollipop()
            bccInetAddress = bccInetAddressAndroidLollipop()
        }


        // This runs before the draft check, so recipients are recorded whether the message is sent
        // or kept as a draft. Errors inside are caught and logged there, so sending goes on after
        // a failed contact save.
        saveNewEmailsAndSync(
            context = context,
            toAddresses = toInetAddress,
            ccAddresses = ccInetAddress,
            bccAddresses = bccInetAddress
        )

        // A message with no recipient in any of the three fields is saved with the DRAFT action
        // instead of the current one.
        if (toInetAddress.isEmpty() && ccInetAddress.isEmpty() && bccInetAddress.isEmpty()) {
            _composeAction.value = ComposeAction.DRAFT.action
        }
        // The sender address is the chosen alias address or else the account name. With no
        // referenced message, folderName is null and msguid is 0.
        val messageData = MessageData(
            subject = _subjectText.value,
            to = toInetAddress,
            cc = ccInetAddress,
            bcc = bccInetAddress,
            html = getMessageWithSignature()
                ,
            from = listOf<InternetAddress>(InternetAddress(_fromMail.value?:activeAccount.name, _personalFrom.value?:"")),
            composeAttachment = attachmentState.composeAttachment,
            folderName = messageReference?.folder,
            msguid = messageReference?.msguid?.toLong() ?: 0L,
            fileNumber = 1,
            personalFrom = _personalFrom.value ?: "",
        )
        messageData.setAttachment(context)
        val outboxModel = toOutboxModel(
            accountName = activeAccount.name,
            action = _composeAction.value,
            messageData = messageData,
            sendOn = Date()
        )

        // Holds the outcome of the latest emission from the save flow. Only when the final
        // emission is a Result.Success is the worker enqueued; an error emitted after a success
        // turns it off again.
        var initiateSendLogic = false

        // collect suspends until the save flow completes, so the send worker is enqueued only
        // after the save has finished.
        messageInteractor.saveMessage(outboxModel).collect{
            if(it is Result.Success<List<MessageModel>>){
                initiateSendLogic = true
                Log.i(TAG, "LOGREGSend email")
            }else{
                initiateSendLogic = false
            }
        }

        if(initiateSendLogic){
            val workManager = WorkManager.getInstance(context)
            // The worker starts only while the device has a connected network; until then the
            // request waits in WorkManager.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // MESSAGE_ACTION set to true is passed to SyncDataWorker as its only input data. The
            // request runs as expedited work, or as normal work once the app's expedited quota is
            // used up.
            val workRequest = OneTimeWorkRequestBuilder<SyncDataWorker>()
                .setInputData(workDataOf(SyncDataWorker.MESSAGE_ACTION to true))
                .setConstraints(constraints)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            // Unique work named OutboxSendWork with KEEP: while such work is still enqueued or
            // running, this new request is dropped, so at most one send worker from this code
            // exists at a time.
            workManager.enqueueUniqueWork(
                "OutboxSendWork",
                ExistingWorkPolicy.KEEP,
                workRequest
            )
        }
    }

    /**
     * Joins all chip addresses with commas and splits them again, so a chip whose field holds two
     * comma-separated addresses yields two entries. Empty entries and entries starting with + are
     * skipped.
     */
    @Throws(AddressException::class)
    private fun getAddressFromEditField(contactList: List<ContactChipData>): List<InternetAddress> {
        val emailList: MutableList<InternetAddress> = LinkedList()
        // Split by comma and filter out empty addresses
        val addresses = contactList.joinToString(",") { it.emailAddress }.split(Regex(",")).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (text in addresses) {
            // Trimming with it <= ' ' removes spaces and ASCII control characters from both ends.
            val address = text.trim { it <= ' ' }
            // Skip phone numbers
            if (address != "" && !address.startsWith("+")) {
                val emailElement = InternetAddress(address)
                emailList.add(emailElement)
            }
        }
        return emailList
    }

    /**
     * Inserts an HTML link chip into the body, and optionally shows a Snackbar.
     */
    fun insertSharedLink(url: String, name: String?, iconDataUri: String?, snackbarMessage: String? = null) {
        val html = buildLinkChipHtml(url = url, name = name, iconDataUri = iconDataUri)
        // tryEmit fails only while a collector exists and all 64 buffer slots are full; the
        // launched emit then waits for room, so the chip is not dropped. With no collector,
        // tryEmit succeeds and the HTML is discarded.
        if (!_insertBodyHtml.tryEmit(html)) {
            viewModelScope.launch { _insertBodyHtml.emit(html) }
        }
        if (!snackbarMessage.isNullOrBlank()) {
            _snackbarMessages.tryEmit(snackbarMessage)
        }
    }

    val personalFrom: StateFlow<String?> get() = _personalFrom
    val fromMail: StateFlow<String?> get() = _fromMail
    val contactInput: StateFlow<String> get() = _contactInput
    val signatureId: StateFlow<String?> get() = _signatureId
    val isSigFirst: StateFlow<Boolean> get() = _isSigFirst
    val showExtendedRecipient: StateFlow<Boolean> get() = _showExtendedRecipient
    val signature: StateFlow<String> get() = _signature
    val signatureLoaded: StateFlow<Boolean> get() = _signatureLoaded

    val mailTo: StateFlow<String> get() = _mailTo
    val subjectText: StateFlow<String> get() = _subjectText
    val contactSuggestionList: StateFlow<List<ContactChipData>> get() = _contactSuggestionList
    val recipientRowFocus: StateFlow<EmailType> get() = _recipientRowFocus

    /**
     * Stores the account name in _mailTo; nothing else in this class reads that flow.
     */
    fun setAccountName(accountName: String) {
        _mailTo.value = accountName
    }

    fun setRecipientRowFocus(type: EmailType) {
        _recipientRowFocus.value = type
    }

    fun setIsOutOfComposeView(isOut: Boolean) {
        _isOutOfComposeView.value = isOut
    }

    fun setComposeFirstRun(first: Boolean) {
        _iscomposeFirstRun.value = first
    }

    /**
     * emit on a MutableStateFlow just sets its value and never suspends; the same holds for the
     * two setters below.
     */
    suspend fun setSignatureId(signature: String?) {
        _signatureId.emit(signature)
    }

    suspend fun setPersonalFrom(personal: String) {
        _personalFrom.emit(personal)
    }

    suspend fun setFromMail(fromMail: String) {
        _fromMail.emit(fromMail)
    }


    // Sort key: the trimmed, lowercased name, or the e-mail when the name is missing or blank.
    internal fun ContactChipData.sortKey(): String =
        (contact.name
            ?.takeIf { it.isNotBlank() }
            ?: contact.email)!!
            .trim()
            .lowercase()

    val selectedContactsFromMenu: StateFlow<List<Contact>> get() = _selectedContactsFromBottomMenu


    val uri: StateFlow<List<Uri>> get() = _uri
    val accessToken: StateFlow<String> get() = _accessToken


    /**
     * Returns the mutable flow itself, so callers can emit as well as collect.
     */
    fun getNavEvents(): MutableSharedFlow<NavEvent> = navEvents

    /**
     * Back is emitted only after saveDraft returns, which is after the outbox save has completed;
     * if saveDraft throws, the coroutine ends and no Back is sent.
     */
    fun onSaveDraftAndExit(context: Context) {
        viewModelScope.launch {
            saveDraft(context)
            getNavEvents().emit(NavEvent.Back)
        }
    }

    // Loads the signature for the current signature id on the IO dispatcher.
    private suspend fun getSignature(): Signature {
        // The lookup runs as a child of viewModelScope, so clearing the view model cancels it. A
        // null or non-numeric signatureId throws here, and addSignature's runCatching handles it.
        return viewModelScope.async(Dispatchers.IO) {
            aliasSignatureApiService.signatureById(signatureId.value!!.toInt())
        }.await()
    }

    val account: Account?
        get() = accountManagerSingleton.getActiveAccountOrNull()

    // Loads the signature for the current signature id; on failure clears it and logs the message.
    fun addSignature() {
        // Order of checks: an empty id clears both signature texts; a continued draft marks
        // loading as done without fetching; otherwise the signature is fetched and stored in both
        // texts. _signatureLoaded is set to true on each of these paths.
        viewModelScope.launch(Dispatchers.IO) {
            kotlin.runCatching {
                if (!signatureId.value.isNullOrEmpty()) {
                    if (_composeAction.value == ComposeAction.CONTINUE_FROM_DRAFT.action) {
                        _signatureLoaded.emit(true)
                        return@launch
                    }
                    val sigResp = getSignature()

                    sigResp.signature?.let { sigContent ->
                        _signature.emit(sigContent)
                        _signatureEditable.emit(sigContent)

                        // A signature that is blank after trimming leaves isSigFirst unchanged.
                        // Otherwise every identity whose signature_id matches the current id sets
                        // it, so with several matches the last one wins; identities!! throws when
                        // the alias has none, which ends in onFailure.
                        if (sigContent.trim { it <= ' ' } != "") {
                            alias.value.identities!!.forEach { identity ->
                                if (identity.signature_id == signatureId.value) {
                                    _isSigFirst.emit(identity.isSigFirst)
                                }
                            }
                        }
                    }

                    _signatureLoaded.emit(true)
                } else {
                    _signature.emit("")
                    _signatureEditable.emit("")
                    _signatureLoaded.emit(true)
                }
            }.onFailure {
                // Both signature texts are cleared only when the failure carries a message;
                // _signatureLoaded is set in any case.
                it.message?.let { msg ->
                    _signature.emit("")
                    _signatureEditable.emit("")
                    Log.e(TAG, msg)
                }
                _signatureLoaded.emit(true)
            }
        }
    }

    /**
     * Reads the alias on IO. When the first identity has no signature id, or the identity list is
     * null, the account name serves as both sender name and address and the alias is not stored.
     * Otherwise the identity at default_identity supplies the signature id, full name and address.
     * Any error, including an index out of range, is only logged.
     */
    fun initAlias() =
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val alias = aliasSignatureApiService.readAlias()
                if (alias.identities?.get(0)?.signature_id.isNullOrEmpty()) {
                    _personalFrom.emit(account?.name)
                    _fromMail.emit(account?.name)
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
                // addSignature starts its own coroutine, so initAlias does not wait for the
                // signature; the signature id has already been emitted by this point.
                addSignature()
            } catch (e: Throwable) {
                e.message?.let {
                    Log.e(TAG, it)
                }
            }
        }

    /**
     * Returns `true` if a contacts sync is currently active or pending for the
     * active account.
     */
    fun isContactsSyncInProgress(): Boolean {
        val account = accountManagerSingleton.getActiveAccountOrNull() ?: return false
        return ContentResolver
            .isSyncActive(account, ContactsContract.AUTHORITY) ||
            ContentResolver
                .isSyncPending(account, ContactsContract.AUTHORITY)
    }

    /**
     * Ensures [contactDataSource] is ready for the current account.
     *
     * A cached [NoopContactDataSource] is not kept: it is replaced by a new
     * source from the factory on every call, so a real source can be picked up later.
     */
    private fun ensureContactDataSource(): ContactDataSource? {
        val account = accountManagerSingleton.getActiveAccountOrNull()
        if (account == null) {
            return null
        }
        // A real source, once cached, is kept and returned even if the active account changes
        // later.
        if (contactDataSource == null || contactDataSource is NoopContactDataSource) {
            contactDataSource = contactDataSourceFactory.create(account)
        }
        return contactDataSource
    }

    /**
     * On IO it collects up to 20 contact-source matches that have an email, then adds local sent
     * contacts, at most 20, whose lowercased email has not been seen yet, so there are at most 40
     * suggestions. Blank input returns without touching the list. Cancellation is rethrown so the
     * caller's scope stops normally; any other error is logged and the previous suggestions
     * remain.
     */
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
                            // Rows that convert to null or lack an email do not count toward the
                            // 20, so more rows may be read than suggestions kept.
                            while (cursor.moveToNext() && providerCount < 20) {
                                val contact = dataSource.cursorToContact(cursor) ?: continue
                                contact.email?.takeIf { it.isNotEmpty() }?.let { email ->
                                    results.add(
                                        ContactChipData(
                                            contact = contact,
                                            photoUri = contactsProvider.getContactUri(email),
                                        ),
                                    )
                                    // Lowercased so that the same address spelled with different
                                    // letter case by the provider and by the local table counts
                                    // once.
                                    seen.add(email.lowercase())
                                    providerCount++
                                }
                            }
                        }
                    }

                    // --- Local sent-contact auto-suggestions ---
                    val account = accountManagerSingleton.getActiveAccountOrNull()
                    if (account != null) {
                        for (sentContact in
                            localSentContactDao.search(account.name, inputText, 20)) {
                            // HashSet.add returns false for an address already in the set, so a
                            // sent contact that duplicates a provider match is skipped.
                            if (seen.add(sentContact.email.lowercase())) {
                                results.add(
                                    ContactChipData(
                                        contact =
                                            Contact(
                                                null,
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
            _contactSuggestionList.value = suggestions
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.e(TAG, "checkContactAvailability failed", t)
        }
    }

    /**
     * Looks up contacts whose name or email matches [inputText] and returns at most
     * [limit] of them; contacts without an email are skipped.
     */
    suspend fun findContacts(
        inputText: String,
        limit: Int = Int.MAX_VALUE,
    ): SnapshotStateList<ContactChipData> {
        val contacts: SnapshotStateList<ContactChipData> =
            mutableStateListOf<ContactChipData>()

        // Unlike checkContactAvailability, this runs on the caller's dispatcher, cursor reading
        // included. With the default limit, every matching row that has an email is returned.
        val dataSource = ensureContactDataSource()
        val cursor = dataSource?.findByNameOrEmail(inputText)
        cursor?.let {
            var processed = 0
            // The limit counts only kept contacts; rows without an email are read but not counted.
            while (it.moveToNext() && processed < limit) {
                val contact = dataSource?.cursorToContact(it) ?: continue
                val email = contact.email
                if (email.isNullOrEmpty()) continue
                val photoUri = contactsProvider.getContactUri(email)
                contacts.add(ContactChipData(contact = contact, photoUri = photoUri))
                processed++
            }
        }
        cursor?.close()

        return contacts
    }


    /**
     * Pages through every contact, using the empty query, on IO. With append it skips as many
     * cursor rows as _contactsList currently holds and reads up to limit more with non-blank
     * emails; without append it starts at the first row and the result replaces the list. Example:
     * 50 loaded, limit 25, append set: 50 rows skipped, up to 25 appended.
     */
    suspend fun loadContacts(
      limit: Int,
      append: Boolean = false,
    ): List<ContactChipData> {
        val newList =
          withContext(Dispatchers.IO) {
            val contactDataSource =
              ensureContactDataSource() ?: run {
                Log.e(TAG, "No active account found!")
                return@withContext emptyList()
              }

            // How many contacts are already loaded
            val currentSize = if (append) _contactsList.value.size else 0

            // Returns an empty list when the data source gives no cursor; use closes the cursor
            // after reading.
            contactDataSource.findByNameOrEmail("")?.use { cursor ->
              val localList = mutableListOf<ContactChipData>()
              // Skip already loaded contacts
              var skipped = 0
              while (skipped < currentSize && cursor.moveToNext()) {
                skipped++
              }

              var loaded = 0
              while (cursor.moveToNext() && loaded < limit) {
                val contact = contactDataSource.cursorToContact(cursor) ?: continue
                val emailAddress = contact.email?.takeIf { it.isNotBlank() } ?: continue
                localList.add(
                  ContactChipData(
                    contact = contact,
                    avatarBackground = contactsProvider.getContactUri(emailAddress),
                  ),
                )
                loaded++
              }

              localList
            } ?: emptyList()
          }

        // Publish result: replace or append depending on "append"
        withContext(Dispatchers.Main) {
          // Published on Main through update, which applies the change atomically to the current
          // value.
          _contactsList.update { old ->
            if (append) {
              val combined = old + newList
              // distinctBy keeps the first occurrence, so an entry already in the list wins over a
              // new one with the same email.
              combined.distinctBy { it.contact.email }
            } else {
              newList
            }
          }
        }
        // Returns only the newly read page, not the combined list.
        return newList
      }

    /**
     * The list is cleared in a new IO coroutine; the returned Deferred completes once it is empty,
     * so callers must await it before relying on an empty list.
     */
    suspend fun deleteContacts(): Deferred<Unit> =
      viewModelScope.async(Dispatchers.IO) {
        _contactsList.update { emptyList() }
      }

    /**
     * Adding and removing chips run at once on the caller's thread. A search query is only emitted
     * into _contactInput, where the debounced collector started in init turns it into suggestions.
     */
    fun onTriggerEvents(event: EmailContactEvents) {
      when (event) {
        is EmailContactEvents.addEmailChip -> {
          addEmailChip(event.emailModel, event.emailType)
        }

        is EmailContactEvents.removeEmailChip -> {
          removeEmailChip(event.emailModel, event.emailType)
        }

        is EmailContactEvents.searchSuggestion -> {
          viewModelScope.launch {
            _contactInput.emit(event.query)
          }
        }
      }
    }

    /**
     * Launches the chip task and returns at once; a null personal name becomes an empty chip name.
     */
    suspend fun setToEmail(email: EmailAddress) {
      viewModelScope.launch(Dispatchers.Default) {
        setChipsFromReply(
          address =
            RestEmailAddress(
              name = email.personal ?: "",
              address = email.address,
            ),
          emailType = EmailType.TO,
        )
      }
    }

    /**
     * Starts a coroutine that adds the address as a TO chip with an empty name and returns without
     * waiting for it.
     */
    suspend fun prepareDraft(email: String) {
        runCatching { viewModelScope.launch(Dispatchers.Default) {
                    val emailAdrTo =
                        RestEmailAddress(
                            "",
                            email,
                        )
                    setChipsFromReply(emailAdrTo, EmailType.TO)
                }
        }
    }
    /**
     * Branches on the action code: REPLY and REPLY_ALL set the flag to ANSWERED, FORWARD sets
     * FORWARDED, and CONTINUE_FROM_DRAFT and SEND_TO switch _composeAction to CONTINUE_FROM_DRAFT.
     * Other codes only run the sender-name step. Each prepare call launches its work and returns
     * before that work finishes.
     */
    suspend fun setMessage(message: Message, receivedDate: String, context: Context, action: Int) {

        // Only a draft being edited is the user's own message: its sender's name is taken. For a
        // reply or a forward the sender is the other person, and the identity's full name stays.
        // An empty sender list emits nothing, leaving the previous name in place.
        val firstSender = message.from.getOrNull(0)
        val personal = firstSender?.personal
        if (personal != null && action == ComposeAction.CONTINUE_FROM_DRAFT.action) {
            _personalFrom.emit(personal)
        }
        if (action == ComposeAction.REPLY.action) {
            _composeActionFlag.emit("ANSWERED")
            prepareReply(message, receivedDate, context)
        } else if (action == ComposeAction.REPLY_ALL.action) {
            _composeActionFlag.emit("ANSWERED")
            prepareReplyAll(message, receivedDate, context)
        } else if (action == ComposeAction.FORWARD.action) {
            _composeActionFlag.emit("FORWARDED")
            prepareForward(message, receivedDate, context)
        } else if (action == ComposeAction.CONTINUE_FROM_DRAFT.action) {
            _composeAction.emit(ComposeAction.CONTINUE_FROM_DRAFT.action)
            prepareDraft(message)
        } else if (action == ComposeAction.SEND_TO.action) {
            _composeAction.emit(ComposeAction.CONTINUE_FROM_DRAFT.action)
            // SEND_TO uses only the first TO address of the message; an empty TO list throws
            // IndexOutOfBoundsException to the caller.
            val firstToAddress = message.to[0].address
            prepareDraft(firstToAddress)
         }
    }
    /**
     * Runs in one coroutine, switching to Main for each step in turn: subject, then body, then
     * recipients. messageReference is set between the body and recipient steps, on the IO thread.
     * runCatching covers only starting the coroutine, not the steps inside it.
     */
    suspend fun prepareDraft(message: Message) {
        runCatching {
            viewModelScope.launch(Dispatchers.IO) {
                withContext(Dispatchers.Main) {
                    draftFirstStepOnMain(message)
                }
                withContext(Dispatchers.Main) {
                    draftSecondStepOnMain(message)
                }
                messageReference = message
                withContext(Dispatchers.Main) {
                    draftThirdStepOnMain(message)
                }
            }
        }.onFailure { exception ->
            exception.message?.let { Log.e(TAG,it) }
        }
    }

    /**
     * messageReference is set first because setReplyTextView builds the quoted block from it. A
     * forward quote includes the subject line, since isReply is false. The subject is emitted on
     * Main and the attachments are appended on IO.
     */
    suspend fun prepareForward(message: Message, receivedDate: String, context: Context) {
        runCatching {
            viewModelScope.launch(Dispatchers.IO) {
                messageReference = message
                withContext(Dispatchers.Main) {
                    forwardOnMain(message)
                }
                withContext(Dispatchers.IO) {
                    forwardOnIo(message)
                }
                val prepString = context.getString(ComposeAction.FORWARD.resourceName)
                setReplyTextView(prepString, receivedDate, false)
            }
        }.onFailure { exception ->
            exception.message?.let { Log.e(TAG,it) }
        }
    }



    /**
     * messageReference is set before setReplyTextView, which needs it. The quote uses the REPLY
     * label and leaves out the subject line. The try covers only starting the coroutine.
     */
    suspend fun prepareReplyAll(message: Message, receivedDate: String, context: Context) {
        try {
            viewModelScope.launch(Dispatchers.IO) {
                withContext(Dispatchers.Main) {
                    prepareReplyAllOnMain(message)
                }
                messageReference = message
                withContext(Dispatchers.IO) {
                    prepareReplyAllOnIo(message)
                }
                setReplyTextView(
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
    private fun saveContactsToSystem(account: Account, emailsWithNames: Map<String, String?>) {
        // Known addresses come from the filtered contactsList, lowercased; the incoming keys were
        // already lowercased in saveNewEmailsAndSync, so addresses that differ only in case match.
        // Only contacts already loaded into that list count as known.
        val existingEmails = contactsList.value.mapNotNull { it.contact.email?.lowercase() }.toSet()
        val newEmails = emailsWithNames.keys.filter { it !in existingEmails }
        
        if (newEmails.isEmpty()) return
        
        Log.d(TAG, "Found ${newEmails.size} new emails to add for sync")
        
        val localAddressBook = localAddressBookFactory.createLocal(account)
        
        for (email in newEmails) {
            try {
                val newRawContact = lv.inbox.mailapp.sync.contacts.entity.Contact()
                // The display name is the recipient's name when present and not blank, otherwise
                // the address itself; each new contact gets one primary home email.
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
        
        // All additions are committed together after the loop. If commit throws, the sync request
        // below is skipped and the error reaches the catch in saveNewEmailsAndSync.
        localAddressBook.commit()
        
        // Request a contacts sync for the added emails
        val settings = Bundle()
        settings.putBoolean(ContactsSyncAdapterService.CHANGE_SYNC, true)
        ContentResolver.requestSync(
            account,
            ContactsContract.AUTHORITY,
            settings
        )
        Log.d(TAG, "Contact sync requested for ${newEmails.size} new emails")
    }

    /**
     * Each address in EXTRA_EMAIL becomes a TO chip with an empty name; a missing or empty list
     * adds none.
     */
    private fun prepareToForShare(intent: Intent) {
        val emails = intent.getStringArrayListExtra(Intent.EXTRA_EMAIL)
        if (!(emails == null || emails.isEmpty())) {
            for (email in emails) {
                setChipsFromReply(RestEmailAddress("", email), EmailType.TO)
            }
        }
    }

    /**
     * A mailto data URI fills the subject, body and TO chips; EXTRA_EMAIL adds further TO chips.
     * The action then becomes SHARE, and the intent together with EXTRA_TEXT goes to the share
     * helper on Main. Unlike prepareMailTo, this path keeps the body as given and ignores CC and
     * BCC.
     */
    suspend fun prepareShare(intent: Intent, context: Context) {
        val data = intent.getData()
        if (MailTo.isMailTo(data)) {
            val mailto = MailTo.parse(data)
            if (mailto.subject != null) {
                _subjectText.value = mailto.subject!!
            }
            if (mailto.body != null) {
                _messageText.value = mailto.body!!
            }
            for (address in mailto.to) {
                setChipsFromReply(RestEmailAddress("", address!!.toEncodedString()), EmailType.TO)
            }
        }
        prepareToForShare(intent)
        val shareText = intent.getStringExtra(Intent.EXTRA_TEXT)
        _composeAction.value = ComposeAction.SHARE.action
        withContext(Dispatchers.Main) {
            prepareShareOnMain(
                intent,
                context,
                shareText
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
        Log.d(TAG, "prepareMailTo: uri=$uri, isMailTo=${MailTo.isMailTo(uri)}")
        if (!MailTo.isMailTo(uri)) {
            return
        }
        
        val mailto = MailTo.parse(uri)
        
        // Parse email addresses - to field can have multiple addresses
        val toAddresses = mailto.to
        val subject = mailto.subject
        // -1 marks a missing body in the log line only.
        val bodyLen = mailto.body?.length ?: -1
        Log.d(TAG, "prepareMailTo parsed: to=$toAddresses, subject=$subject, bodyLen=$bodyLen, bodyHead=${mailto.body?.take(80)}")
        
        // Set subject
        mailto.subject?.let {
            _subjectText.value = it
        }
        
        // Set body with URLs turned into clickable links
        mailto.body?.let { body ->
            val clickableBody = linkifyUrls(body)
            Log.d(TAG, "prepareMailTo: linkedBodyLen=${clickableBody.length}, set _initialBodyText")
            // The linked body goes both to _messageText, which is what gets sent, and to
            // _initialBodyText, which seeds the editor.
            _messageText.value = clickableBody
            _initialBodyText.value = clickableBody
        }
        
        // Set recipients
        for (address in mailto.to) {
            // Each call launches its own coroutine, so the chips appear after this function has
            // returned.
            setChipsFromReply(RestEmailAddress("", address!!.toEncodedString()), EmailType.TO)
        }
        
        // Set CC recipients
        for (address in mailto.cc) {
            setChipsFromReply(RestEmailAddress("", address!!.toEncodedString()), EmailType.CC)
        }
        
        // Set BCC recipients
        for (address in mailto.bcc) {
            setChipsFromReply(RestEmailAddress("", address!!.toEncodedString()), EmailType.BCC)
        }
    }

    /**
     * onFilePathsListChange is started on Main and copies the files on IO in its own coroutine, so
     * this returns before the attachments are added.
     */
    suspend fun prepareMultipleShare(uris: List<Uri>, context: Context) {
        withContext(Dispatchers.Main) {
            onFilePathsListChange(uris, context)
        }
    }

    /**
     * messageReference is set before the IO step. The reply subject is emitted on Main first; then
     * recipients and the quoted block are prepared on IO with the received date.
     */
    suspend fun prepareReply(message: Message, receivedDate: String, context: Context) {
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

    /**
     * Builds the quoted block on the calling thread and publishes it from Main.
     */
    internal suspend fun setReplyTextView(prepString: String, receivedDate: String, isReply: Boolean) {
        val quotedMessage = getQuotedMessage(prepString, isReply, receivedDate)
        withContext(Dispatchers.Main) {
            _replyHtmlText.emit(quotedMessage)
        }
    }

    /**
     * Adds the chip to the list for the given type, unless its email is blank or the same email
     * string is already present. The duplicate check compares emails exactly.
     */
    internal fun addEmailChip(email: ContactChipData, type: EmailType) {

        val selectedEmailList = when (type) {
            EmailType.TO -> {
                emailsState.value.toEmailChips
            }
            EmailType.CC -> {
                emailsState.value.ccEmailChips
            }
            EmailType.BCC -> {
                emailsState.value.bccEmailChips
            }
        }

        if (email.contact.email.isNotBlank()) {
            for (item in selectedEmailList) {
                if (item.contact.email == email.contact.email) {
                    return
                }
            }
            // A new state list is built and assigned through copy, so the EmailState object held
            // before is left unchanged.
            val newContactList = mutableStateListOf<ContactChipData>()
            newContactList.addAll(selectedEmailList)
            newContactList.add(email)
            when (type) {
                EmailType.TO -> {
                    emailsState.value = emailsState.value.copy(toEmailChips = newContactList)
                }
                EmailType.CC -> {
                    emailsState.value = emailsState.value.copy(ccEmailChips = newContactList)
                }
                EmailType.BCC -> {
                    emailsState.value = emailsState.value.copy(bccEmailChips = newContactList)
                }
            }
        }
    }

    /**
     * Wraps the local path in a file URI, which uriToAttachment reads in place through its file
     * branch.
     */
    fun addVoiceAttachment(path: String, context: Context) {
        onFilePathsListChange(
            listOf(Uri.fromFile(File(path))),
            context
        )
    }

    /**
     * The current attachments are copied before the coroutine starts. New ones are appended on IO,
     * then attachmentState is replaced on the scope's Main dispatcher. When uriToAttachment
     * returns null, nothing is added.
     */
    fun onFilePathsListChange(list: List<Uri>, context: Context) {
        val newComposeAttachments =
            attachmentState.composeAttachment.toMutableList()

        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                updateAttachmentList(
                    context,
                    list,
                    newComposeAttachments
                )
            }
            attachmentState = attachmentState.copy(composeAttachment = newComposeAttachments)
        }
    }

    /**
     * Inserts the bitmap into the shared MediaStore images collection under the title Title and
     * parses the returned location string into a Uri.
     */
    fun getImageUri(inContext: Context, inImage: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path = MediaStore.Images.Media.insertImage(
            inContext.contentResolver, inImage, "Title", null
        )
        return Uri.parse(path)
    }

    // Removes the given chip, or the last chip when no chip is given
    private fun removeEmailChip(email: ContactChipData?, type: EmailType) {
        val selectedEmailList = when (type) {
            EmailType.TO -> {
                emailsState.value.toEmailChips
            }
            EmailType.CC -> {
                emailsState.value.ccEmailChips
            }
            EmailType.BCC -> {
                emailsState.value.bccEmailChips
            }
        }
        val newContactList = mutableStateListOf<ContactChipData>()
        newContactList.addAll(selectedEmailList)
        // A null chip removes the last chip; with a null chip and an empty list, remove(null)
        // finds nothing and the list stays empty.
        if (email == null && newContactList.isNotEmpty()) {
            newContactList.removeAt(newContactList.lastIndex)
        } else {
            // remove uses equals, so the first chip equal to the given one is removed.
            newContactList.remove(email)
        }

        when (type) {
            EmailType.TO -> {
                emailsState.value = emailsState.value.copy(toEmailChips = newContactList)
            }
            EmailType.CC -> {
                emailsState.value = emailsState.value.copy(ccEmailChips = newContactList)
            }
            EmailType.BCC -> {
                emailsState.value = emailsState.value.copy(bccEmailChips = newContactList)
            }
        }
    }

    /**
     * Launches the chip task and returns at once; a caller cannot rely on the chip being present
     * right after this returns.
     */
    internal fun setChipsFromReply(address: EmailAddress, emailType: EmailType = EmailType.TO) {
        viewModelScope.launch {
            chipsFromReplyTask(address, emailType)
        }
    }

    internal fun setChipsFromReply(address: RestEmailAddress, emailType: EmailType = EmailType.TO) {
        viewModelScope.launch {
            chipsFromReplyTask(address, emailType)
        }
    }

    /**
     * Produces a line break, the label, and another break; then, for a forward, the escaped
     * subject; then the date, the escaped sender address, and the original message text inside a
     * blockquote. Subject and sender are escaped, but the message text is inserted as HTML. It
     * needs messageReference with at least one sender.
     */
    private fun getQuotedMessage(prepString: String, isReply: Boolean, receivedDateTime: String): String {
        val sb = StringBuilder()
        sb.append("<br />")
        sb.append(prepString)
        sb.append("<br />")

        if (!isReply) {
            sb.append("<b>Subject: </b>")
            sb.append(escapeEmail(_subjectText.value))
            sb.append("<br />")
        }
        sb.append("<b>Date: </b>").append(formatToReadableDate(receivedDateTime))
        sb.append("<br />")
        sb.append("<b>From: </b>").append(escapeEmail(messageReference!!.from[0].address))
        sb.append("<br />")
        sb.append("<br />")
        sb.append("<blockquote>")
        sb.append(messageReference!!.messageText)
        sb.append("</blockquote>")
        return sb.toString()
    }

    private fun escapeEmail(email: String): String {
        return HtmlEscape.escapeHtml(
            email,
            HtmlEscapeType.HTML4_NAMED_REFERENCES_DEFAULT_TO_DECIMAL,
            HtmlEscapeLevel.LEVEL_1_ONLY_MARKUP_SIGNIFICANT
        )
    }

    /**
     * Tries an offset pattern such as yyyy-MM-ddTHH:mm:ss+0200, then the same pattern without an
     * offset, and returns the input unchanged when neither matches, for example when seconds carry
     * a fraction. The output keeps the clock time as written and does not convert it to another
     * zone.
     */
    fun formatToReadableDate(input: String): String {
        val inputFormatterWithZ = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
        val inputFormatterWithoutZ = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        val outputFormatter = DateTimeFormatter.ofPattern("EEE, MMM dd, yyyy, HH:mm", Locale.US)

        return try {
            val offsetDateTime = OffsetDateTime.parse(input, inputFormatterWithZ)
            offsetDateTime.format(outputFormatter)
        } catch (e: Exception) {
            try {
                val localDateTime = LocalDateTime.parse(input, inputFormatterWithoutZ)
                localDateTime.format(outputFormatter)
            } catch (e: Exception) {
                input
            }
        }
    }

    /**
     * Turns each URI into an attachment that reads from a local file. File URIs are read in place.
     * Content URIs are copied into outbox-attachments under filesDir with a random UUID name, and
     * the attachment reads from that copy. Any other scheme makes the whole call return null,
     * dropping attachments already built. A SecurityException skips only that URI; any other
     * exception returns null.
     */
    @Suppress("NestedBlockDepth")
    internal fun uriToAttachment(
        context: Context,
        uriList: List<Uri>
    ): List<ComposeAttachment>? {
        val composeAttachments: ArrayList<ComposeAttachment> = ArrayList()
        try {
            for (uri in uriList) {
                Timber.tag("AttachmentViewModel").d("ATTACH URI: ${uri}")
                try {
                    when (uri.scheme) {
                        "file" -> {
                            val filePath = File(uri.path!!)
                            composeAttachments.add(
                                IsFileComposeAttachmentAdapter(
                                    FileInputStream(filePath),
                                    filePath.name,
                                    filePath.length(),
                                    lv.inbox.mailapp.rest.model.IsFileComposeAttachmentAdapter.getMimeTypeOfFile(filePath),
                                    Uri.fromFile(filePath).toString()
                                )
                            )
                        }
                        "content" -> {
                            // Read name and size from the content provider, then copy the bytes
                            // into the app's private outbox-attachments directory.
                            var fileName: String? = null
                            // Starts at -1 and is only logged. The attachment's size comes from
                            // the copied file's length.
                            var fileSize = -1L
                            context.contentResolver.query(
                                uri,
                                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                                null,
                                null,
                                null
                            )?.use { cursor ->
                                if (cursor.moveToFirst()) {
                                    fileName = cursor.getString(0)
                                    fileSize = cursor.getInt(1).toLong()
                                }
                            }
                            // With no display name from the provider, the last path segment of the
                            // URI is used as the name.
                            if (fileName == null) fileName = uri.lastPathSegment

                            try {
                                // A null descriptor makes !! throw, which is caught and logged
                                // here, and processing continues without the size.
                                val descriptor = context.contentResolver.openAssetFileDescriptor(uri, "r")!!
                                fileSize = descriptor.length
                                descriptor.close()
                            } catch (e: Exception) {
                                Timber.tag("AttachmentViewModel").e(e, e.message)
                            }
                            // When the provider reports no type, the mimeType!! below throws, and
                            // the whole call then returns null.
                            val mimeType = context.contentResolver.getType(uri)

                            val cacheDir = File(context.filesDir, OUTBOX_STAGE_DIR).also { it.mkdirs() }
                            // A random UUID name keeps two files with the same display name from
                            // overwriting each other in the stage directory.
                            val destFile = File(cacheDir, UUID.randomUUID().toString())
                            context.contentResolver.openInputStream(uri)?.use { input ->
                                FileUtils.toFile(input, destFile)
                            } ?: throw IOException("openInputStream returned null for $uri")

                            val cachedUri = Uri.fromFile(destFile)
                            Timber.tag("AttachmentViewModel")
                                .d("IsFileComposeAttachmentAdapter(is, $fileName, $fileSize, $mimeType, $cachedUri)")
                            composeAttachments.add(
                                IsFileComposeAttachmentAdapter(
                                    FileInputStream(destFile),
                                    fileName!!,
                                    destFile.length(),
                                    mimeType!!,
                                    cachedUri.toString()
                                )
                            )
                        }
                        else -> {
                            Log.e(
                                "AttachmentViewModel",
                                "Invalid schema recieved: ${uri.scheme}"
                            )
                            // This return leaves the whole function, so later URIs in the list are
                            // not processed either.
                            return null
                        }
                    }
                } catch (e: SecurityException) {
                    Log.e("AttachmentViewModel", "No URI permission for $uri — attachment skipped", e)
                }
            }

            return composeAttachments
        } catch (e: Exception) {
            Log.e("AttachmentViewModel", e.message, e)
            return null
        }
    }

    /**
     * If [attachment] was staged under our outbox cache directory (see [uriToAttachment]),
     * deletes that local file. User-picked URIs outside the cache are left untouched.
     */
    fun deleteStagedAttachmentFile(context: Context, attachment: ComposeAttachment) {
        val raw = attachment.uri?.toString() ?: return
        val path = when {
            raw.startsWith("file://") -> raw.removePrefix("file://")
            raw.startsWith("/") -> raw
            else -> return
        }
        val cacheDir = File(context.filesDir, OUTBOX_STAGE_DIR)
        val file = File(path)
        if (file.parentFile != cacheDir) return
        if (file.exists()) {
            runCatching { file.delete() }
        }
    }

    /**
     * Emits the subject from a new coroutine, so the value is set after this call returns.
     */
    fun setSubject(subject: String) {
        viewModelScope.launch { _subjectText.emit(subject) }
    }


    /**
     * Sets DRAFT before createSend, so the outbox entry carries the draft action even when
     * recipients are present; a successful save still enqueues the send worker.
     */
    suspend fun saveDraft(context: Context) {
        _composeAction.value = ComposeAction.DRAFT.action
        createSend(context)
    }

    /**
     * Suspends until the WorkInfo for the id reports a finished state (succeeded, failed or
     * cancelled) and returns it. Null emissions are skipped, so an id WorkManager does not know
     * keeps this waiting.
     */
    private suspend fun waitForWorkCompletion(context: Context, workRequestId: UUID): WorkInfo {
        val workManager = WorkManager.getInstance(context)
        return withContext(Dispatchers.IO) {
            // Suspends until the work request reaches a finished state
            workManager.getWorkInfoByIdFlow(workRequestId)
                .filterNotNull()
                .first { it.state.isFinished }
        }
    }

    /**
     * Does nothing when saveContactOnSend is off, no account is active or no usable address
     * remains. Addresses from all three fields are keyed by lowercased email, so duplicates across
     * fields collapse into one entry.
     */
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
                        val name = address.personal?.takeIf { it.isNotBlank() }
                        // If we already have this email, prefer one with a name
                        if (!emailNames.containsKey(email) || (emailNames[email] == null && name != null)) {
                            emailNames[email] = name
                        }
                    }
                }

                if (emailNames.isEmpty()) return@withContext

                // Check if contact syncing is allowed
                val contactsAuthority = ContactsContract.AUTHORITY
                // getIsSyncable gives a positive value for syncable, 0 for not syncable and a
                // negative value when unknown. Only when the account is syncable and auto-sync is
                // on do contacts go to the system address book; otherwise they go to the local
                // table.
                val isSyncable = ContentResolver.getIsSyncable(account, contactsAuthority) > 0
                val isSyncAutomatically = ContentResolver.getSyncAutomatically(account, contactsAuthority)

                if (isSyncable && isSyncAutomatically) {
                    saveContactsToSystem(account, emailNames)
                } else {
                    saveContactsLocally(account, emailNames)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error in saveNewEmailsAndSync", e)
            }
        }
    }

    /**
     * Serializes the whole MessageData to JSON, and the TO list separately. uid holds the action
     * code and action holds the flag string; sendOn is in epoch milliseconds, trys starts at 0,
     * hasUnuploadedAttachment is true for a non-empty attachment list, and emailFrom is an empty
     * string when it is null.
     */
    fun toOutboxModel(
        accountName: String,
        action: Int,
        messageData: MessageData,
        sendOn: Date
    ): OutboxModel {
        val json = Json
        val list = json.encodeToString(ListSerializer(InternetAddress.serializer()), messageData.toInetAddress)
        return OutboxModel(
            account =  accountName,
            uid= action,
            action =  composeActionFlag.value ,
            json = json.encodeToString(MessageData.serializer(), messageData),
            subject = messageData.subject,
            to =  list,
            modifiedDate = System.currentTimeMillis(),
            trys = 0,
            sendOn = sendOn.time,
            folderId = messageData.folder,
            originalUID = messageData.msguid,
            attachemntCloudSaved = messageData.attachemntNetwork ,
            hasUnuploadedAttachment = messageData.attachments.isNotEmpty(),
            emailFrom = if (messageData.emailFrom != null) json.encodeToString(
                ListSerializer(InternetAddress.serializer()),
                messageData.emailFrom!!
                ) else ""
            )
    }


    /**
     * Strips the chip editing controls and the signature and reply marker comments, then appends
     * the quoted reply after two line breaks unless the body already contains it verbatim.
     * Example: body Hi with a quoted block Q gives Hi<br><br>Q.
     */
    private fun getMessageWithSignature(): String {
        val html = stripSharedLinkEditorControls(_messageText.value)
            .replace("<!-- SIGNATURE_START -->", "")
            .replace("<!-- SIGNATURE_END -->", "")
            .replace("<!-- REPLY_START -->", "")
            .replace("<!-- REPLY_END -->", "")
        return if (_replyHtmlText.value.isNotEmpty() && !html.contains(_replyHtmlText.value))
                "$html<br><br>${_replyHtmlText.value}"
            else html
    }

    /**
     * Removes each chip remove button, from its opening tag to the nearest closing button tag,
     * then the data-inbox-files link, spacer and caret marker attributes and any contenteditable
     * false attribute; single or double quotes are accepted and case is ignored. The chip's span,
     * link and spacer div remain in the sent HTML.
     */
    private fun stripSharedLinkEditorControls(html: String): String {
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


    /**
     * Each of the six address helpers reads one chip list from emailsState at call time and
     * converts that list's contacts.
     */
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

    /**
     * Parses each contact's email field with javax.mail, which accepts a comma-separated list, so
     * a field holding two addresses gives two entries that both carry the contact's name. A
     * display name inside the field is dropped. A field that fails to parse is skipped without a
     * log.
     */
    @Throws(AddressException::class)
    private fun listOfContactsToInternetAddressArray(
        contacts: List<Contact>,
    ): List<InternetAddress> {
        val emailList = LinkedList<InternetAddress>()
        for (entry in contacts) {
            try {
                val list = Address.parse(entry.email)
                for (item: Address in list) {
                    emailList.add(InternetAddress(item.address, entry.name.orEmpty()))
                }
            } catch (_: Exception) {
            }
        }
        return emailList
    }

    /**
     * Sums the attachment sizes in bytes; an empty list gives 0.
     */
    fun attachmentSize(attachments: List<ComposeAttachment> ): Long {
        var size = 0L
        for (attachment in attachments)
            size += attachment.size
        return size
    }

    /**
     * The total must be strictly below the limit, so a total exactly equal to
     * EMAIL_ATTACHMENT_SIZE_LIMIT is rejected.
     */
    fun isValidAttachmentSize(attachments: List<ComposeAttachment> = attachmentState.composeAttachment): Boolean =  attachmentSize(attachments) < EMAIL_ATTACHMENT_SIZE_LIMIT

    fun sendMessage(context: Context) {
        // The screen is popped right after this call, so the send must outlive the view model.
        CoroutineScope(Dispatchers.IO).launch { createSend(context) }
    }

    /**
     * Clears only the attachments, body and subject. Chips, quoted reply, signature and compose
     * action keep their values, and staged attachment files are not deleted here.
     */
    fun discardDraft() {
        attachmentState = AttachmentScreenState()
        _messageText.value = ""
        _subjectText.value = ""
    }

    /**
     * True once a full week, seven days in milliseconds, has passed since lastShown; a lastShown
     * of 0 always qualifies.
     */
    fun shouldShowContactSyncPrompt(lastShown: Long): Boolean =
        System.currentTimeMillis() - lastShown >= DateUtils.WEEK_IN_MILLIS

    suspend fun sendMessageText(text: String) = _messageText.emit(text)

    suspend fun updateReplyHtmlText(html: String) = _replyHtmlText.emit(html)

    suspend fun updateSignatureText(html: String) = _signatureEditable.emit(html)

    /**
     * These one-line helpers are named after the dispatcher their callers switch to; each passes
     * the message, or this view model, on to a shared function.
     */
    private suspend fun draftFirstStepOnMain(message: Message) = _subjectText.emit(message.subject ?: "")

    private suspend fun draftSecondStepOnMain(message: Message) = emitDraftMessageText(message)

    private suspend fun draftThirdStepOnMain(message: Message) = setDraftRecipients(message)

    private suspend fun forwardOnMain(message: Message) = emitForwardSubject(message)

    private suspend fun forwardOnIo(message: Message) = appendForwardAttachments(message)

    private suspend fun prepareReplyOnMain(message: Message) = emitReplySubject(message)

    private suspend fun prepareReplyOnIo(message: Message, context: Context, receivedDate: String) =
        setReplyRecipients(message, context, receivedDate)

    private suspend fun prepareReplyAllOnMain(message: Message) = emitReplyAllSubject(message)

    /**
     * Not suspending, so adding the reply-all chips runs entirely inside the caller's IO block.
     */
    private fun prepareReplyAllOnIo(message: Message) = addReplyAllChips(message, this)

    private suspend fun prepareShareOnMain(intent: Intent, context: Context, shareText: String?) =
        prepareShare(intent, this, context, shareText)

    /**
     * Both overloads wrap the call in coroutineScope, so it returns only after any work started in
     * that scope has finished.
     */
    private suspend fun chipsFromReplyTask(address: EmailAddress, emailType: EmailType) =
        coroutineScope { addChipFromReply(address, this@ComposeViewModel, emailType) }

    private suspend fun chipsFromReplyTask(address: RestEmailAddress, emailType: EmailType) =
        coroutineScope { addRestChipFromReply(address, this@ComposeViewModel, emailType) }

    private fun updateAttachmentList(context: Context, list: List<Uri>, attachments: MutableList<ComposeAttachment>) {
        uriToAttachment(context, list)?.let { attachments.addAll(it) }
    }

    /**
     * OUTBOX_STAGE_DIR names the staging folder under filesDir that uriToAttachment and
     * deleteStagedAttachmentFile share. Companion properties exist once per process, so state,
     * recipients and contactSuggestionList are shared by every ComposeViewModel instance and
     * outlive each one.
     */
    companion object {
        private const val OUTBOX_STAGE_DIR = "outbox-attachments"
        const val SEND_TO = "send_to"
        const val MSGUID = "msguid"
        const val FOLDER_NAME = "folder_name"
        const val COMPOSE_ACTION = "compose_action"

        const val TAG: String = "ComposeViewModel"
        const val RECEIVED_DATE_TIME: String = "RECEIVED_DATE_TIME"

        var state  =
            UiState()

        val recipients = mutableListOf<ContactChipData>()

        /**
         * Separate from the instance property of the same name, which is a StateFlow; this one is
         * a process-wide Compose state list.
         */
        val contactSuggestionList = mutableStateListOf<ContactChipData>()
    }
}
