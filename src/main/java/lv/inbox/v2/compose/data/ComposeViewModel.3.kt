package lv.inbox.v2.compose.data

import android.accounts.Account
import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import lv.inbox.mailapp.rest.model.Contact
import lv.inbox.v2.compose.api.AliasSignatureService
import lv.inbox.v2.compose.model.Signature
import lv.inbox.v2.login.AccountManagerSingleton

@HiltViewModel
class ComposeViewModel @Inject constructor(
    private val aliasSignatureApiService: AliasSignatureService,
    internal val accountManagerSingleton: AccountManagerSingleton
) : ViewModel() {

    // state
    private val _isOutOfComposeView = MutableStateFlow(false)
    private val _iscomposeFirstRun = MutableStateFlow(true)
    private val _snackbarMessages = MutableSharedFlow<String>(extraBufferCapacity = 1)
    private val _insertBodyHtml = MutableSharedFlow<String>(extraBufferCapacity = 1)

    private val _personalFrom = MutableStateFlow("")
    private val _fromMail = MutableStateFlow("")
    private val _contactInput = MutableStateFlow("")
    private val _signatureId = MutableStateFlow<String?>("")
    private val _isSigFirst = MutableStateFlow(false)
    val _showExtendedRecipient = MutableStateFlow(false)
    val _signature = MutableStateFlow("")
    val _signatureEditable = MutableStateFlow("")
    private val _signatureLoaded = MutableStateFlow(false)
    private val _subjectText = MutableStateFlow("")
    private val _mailTo = MutableStateFlow("")
    private val _contactSuggestionList = MutableStateFlow<List<ContactChipData>>(emptyList())
    private val _recipientRowFocus = MutableStateFlow(EmailType.TO)


    private val _selectedContactsFromBottomMenu =
        MutableStateFlow<List<Contact>>(emptyList())

    private val _uri = MutableStateFlow<List<Uri>>(emptyList())

    private val _accessToken = MutableStateFlow("")


    sealed interface NavEvent {
        data object Back : NavEvent
    }

    /**
     * There is no buffer, so emit suspends until every collector has received the event. With no
     * collector, the event is lost.
     */
    private val navEvents = MutableSharedFlow<NavEvent>()

    /**
     * Inserts an HTML link chip into the body, and optionally shows a Snackbar.
     */
    fun insertSharedLink(url: String, name: String?, iconDataUri: String?, snackbarMessage: String?) {
        val html = buildLinkChipHtml(url = url, name = name, iconDataUri = iconDataUri)
        // tryEmit fails only when a collector is still busy with an earlier item and the one-slot
        // buffer is full. The launched emit then suspends until there is room, so the HTML is not
        // dropped. With no collector at all, tryEmit succeeds and the HTML is discarded.
        if (!_insertBodyHtml.tryEmit(html)) {
            viewModelScope.launch { _insertBodyHtml.emit(html) }
        }
        if (!snackbarMessage.isNullOrBlank()) {
            // The snackbar message has no fallback, so it is dropped when the buffer is full.
            _snackbarMessages.tryEmit(snackbarMessage)
        }
    }

    val personalFrom: StateFlow<String> get() = _personalFrom
    val fromMail: StateFlow<String> get() = _fromMail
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

    fun setAccountName(accountName: String) {
        _mailTo.value = accountName
    }

    fun setRecipientRowFocus(emailState: EmailType) {
        _recipientRowFocus.value = emailState
    }

    fun setIsOutOfComposeView(isOut: Boolean) {
        _isOutOfComposeView.value = isOut
    }

    fun setComposeFirstRun(first: Boolean) {
        _iscomposeFirstRun.value = first
    }

    /**
     * Emitting a value equal to the current one does not notify collectors.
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

    /**
     * Input is trimmed, repeats are dropped, and it waits for 500 ms of no typing. flatMapLatest
     * cancels the previous query when new input arrives. Every chip starts as Pending.
     */
    @OptIn(FlowPreview::class, ExperimentalCoroutinesApi::class)
    val contactsList: StateFlow<List<ContactChipData>> =
        contactInput.map { it.trim() }
            .distinctUntilChanged()
            .debounce(500)
            .flatMapLatest {
                MutableStateFlow(emptyList<Contact>())
            }
            .map { list ->
                list.map { contact ->
                    ContactChipData(contact = contact, state = ContactChipState.Pending)
                }
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Sort key: the trimmed, lowercased name, or the e-mail when the name is missing or blank.
    private fun ContactChipData.sortKey(): String =
        (contact.name
            ?.takeIf { it.isNotBlank() }
            ?: contact.email)!!
            .trim()
            .lowercase()

    val selectedContactsFromMenu: StateFlow<List<Contact>> get() = _selectedContactsFromBottomMenu


    val uri: StateFlow<List<Uri>> get() = _uri
    val accessToken: StateFlow<String> get() = _accessToken


    fun getNavEvents(): MutableSharedFlow<NavEvent> = navEvents

    fun onSaveDraftAndExit(context: Context) {
        viewModelScope.launch {
            // The draft is saved before Back is emitted. If saveDraft throws, no navigation
            // happens.
            saveDraft(context)
            getNavEvents().emit(NavEvent.Back)
        }
    }

    // Loads the signature for the current signature id on the IO dispatcher.
    private suspend fun getSignature(): Signature {
        // A failure inside async is rethrown by await. The async runs in viewModelScope, so it is
        // tied to the ViewModel rather than to the caller.
        return viewModelScope.async(Dispatchers.IO) {
            // The signature id must hold a numeric string before this is called: null fails the !!
            // and "" or any non-number makes toInt throw.
            aliasSignatureApiService.signatureById(signatureId.value!!.toInt())
        }.await()
    }

    /**
     * This is read fresh on every access and is not cached.
     */
    val account: Account?
        get() = accountManagerSingleton.getActiveAccountOrNull()
}
