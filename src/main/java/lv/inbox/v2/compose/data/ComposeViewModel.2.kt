package lv.inbox.v2.compose.data

import android.accounts.Account
import android.annotation.SuppressLint
import android.net.Uri
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

import lv.inbox.mailapp.dal.contact.ContactDataSource
import lv.inbox.mailapp.rest.model.Contact
import lv.inbox.mailapp.sync.contacts.LocalAddressBook
import lv.inbox.v2.compose.api.AliasSignatureService
import lv.inbox.v2.compose.model.Alias
import lv.inbox.v2.feedback.AttachmentScreenState
import lv.inbox.v2.folderlist.data.FolderUiBridge
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.message.MessageInteractor
import lv.inbox.v2.settings.SettingsDataStore
import lv.inbox.v2.sync.contacts.data.LocalSentContact
import lv.inbox.v2.sync.contacts.data.LocalSentContactDao

import org.unbescape.html.HtmlEscape
import org.unbescape.html.HtmlEscapeLevel
import org.unbescape.html.HtmlEscapeType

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
    private val localSentContactDao: LocalSentContactDao
) : ViewModel() {

    private val _recomposeToggleState = MutableStateFlow(false)
    private val _alias = MutableStateFlow(Alias())
    val _composeAction = MutableStateFlow<Int>(ComposeAction.NEW_MESSAGE.action)
    val _composeActionFlag = MutableStateFlow("")
    val _replyFocusEnable = MutableStateFlow(true)
    val _isOutOfComposeView = MutableStateFlow(false)
    val _iscomposeFirstRun = MutableStateFlow(true)
    val _replyHtmlText = MutableStateFlow("")
    val _messageText = MutableStateFlow("")
    val _initialBodyText = MutableStateFlow("")
    private val _snackbarMessages = MutableSharedFlow<String>(replay = 1)
    val snackbarMessages: SharedFlow<String> = _snackbarMessages.asSharedFlow()
    /**
     * The 64-slot buffer lets tryEmit succeed while collectors lag. With no subscriber and no
     * replay, values are dropped.
     */
    private val _insertBodyHtml = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val insertBodyHtml: SharedFlow<String> = _insertBodyHtml.asSharedFlow()
    private val _personalFrom = MutableStateFlow<String?>(null)
    private val _fromMail = MutableStateFlow<String?>(null)
    private val _contactInput = MutableStateFlow("")
    private val _signatureId = MutableStateFlow<String?>(null)
    private val _isSigFirst = MutableStateFlow(false)
    private val _showExtendedRecipient = MutableStateFlow(false)
    private val _signature = MutableStateFlow("")
    private val _signatureEditable = MutableStateFlow("")
    private val _signatureLoaded = MutableStateFlow(false)
    private val _mailTo = MutableStateFlow("")
    internal val _subjectText = MutableStateFlow("")
    private val _contactSuggestionList = MutableStateFlow<List<ContactChipData>>(emptyList())
    private val _recipientRowFocus = MutableStateFlow(EmailType.TO)
    var attachmentState by mutableStateOf(AttachmentScreenState())
    internal val _contactsList = MutableStateFlow<List<ContactChipData>>(emptyList())
    // Hides invalid chips and the active account's own address
    private val contactsList = _contactsList.map { list ->
        list.filterNot { contactChipData ->
            contactChipData.isNotValid
                        || contactChipData.emailAddress.equals(
                accountManagerSingleton.activeAccountOrNull?.name.orEmpty(),
                ignoreCase = true
            )
        }
    }.distinctUntilChanged().stateIn(
        viewModelScope, SharingStarted.Eagerly, emptyList()
    )
    val _selectedContactsFromBottomMenu = MutableStateFlow<List<Contact>>(emptyList())
    private val _uri = MutableStateFlow<List<Uri>>(emptyList())
    private val _accessToken = MutableStateFlow<String>("")
    private var contactDataSource: ContactDataSource? = null
    private val navEvents = MutableSharedFlow<NavEvent>()

    @SuppressLint("StaticFieldLeak")
    val emailsState = mutableStateOf(EmailState())
    init {
        // The token is read once here. A later change in the singleton is not picked up.
        accountManagerSingleton.authToken?.let { _accessToken.value = it }
        viewModelScope.launch(Dispatchers.IO) {
            // The data source is built once, for whichever account is active at construction.
            // Without one, suggestions stay empty.
            accountManagerSingleton.activeAccountOrNull?.let { account ->
                contactDataSource = contactDataSourceFactory.create(account)
            }

            // Only the input left unchanged for 300 ms is searched, so fast typing does not start
            // a query per keystroke.
            _contactInput
                .debounce(300)
                .collect {input ->
                _contactSuggestionList.value = when {
                    // Input shorter than 2 characters, or no data source, clears the suggestions.
                    // Only the first emission of each search result is taken.
                    input.length >= 2 && contactDataSource != null -> contactDataSource!!.searchContacts(input).first()
                    else -> emptyList()
                }
            }
        }
    }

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

    private fun buildLinkChipHtml(url: String, name: String?, iconDataUri: String?): String {
        // A null or blank name falls back to the URL, so the link always has visible text.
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
        // With no icon, this yields an empty string, so neither the img nor its 8px gap span is
        // emitted.
        val iconTag = iconDataUri?.let {
            // The icon data URI is escaped the same way as the URL because it also sits in a
            // double-quoted attribute.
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

    private fun saveContactsLocally(account: Account, emailNames: Map<String, String>) {
        emailNames.forEach { (email, name) ->
            try {
                // Each upsert has its own try, so one failing recipient does not stop the others
                // from being saved.
                localSentContactDao.upsert(
                    LocalSentContact(
                        accountName = account.name,
                        email = email,
                        name = name
                    )
                )
            } catch (e: Exception) {
                Log.e("ComposeViewModel", "Failed to save local contact: $email", e)
            }
        }
        // This count is the map size, which includes entries whose save failed.
        emailNames.size.let { Log.d("ComposeViewModel", "Saved $it recipients to local store") }
    }

    fun attachSharedLink(
        url: String,
        name: String?,
        iconDataUri: String? = null,
        snackbarMessage: String? = null
    ) {
        // This replaces any earlier initial body rather than appending to it.
        _initialBodyText.value = buildLinkChipHtml(url, name, iconDataUri)
        if (!snackbarMessage.isNullOrBlank()) {
            // tryEmit never suspends. With replay 1, a message sent before the UI collects is
            // still delivered when it subscribes.
            _snackbarMessages.tryEmit(snackbarMessage)
        }
    }

}
