package lv.inbox.v2.messagelist.data

import android.accounts.AccountManager
import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lv.inbox.v2.folderlist.model.Folder
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.message.model.Message
import lv.inbox.v2.messagelist.EnvelopeInteractor
import lv.inbox.v2.messagelist.model.EnvelopeModel
import lv.inbox.v2.messagelist.model.MessageFlag
import lv.inbox.v2.messagelist.ui.screens.EnvelopeListEvents
import lv.inbox.v2.messagelist.ui.screens.EnvelopeListState
import lv.inbox.v2.messagelist.ui.screens.ReloadType
import lv.inbox.v2.messagelist.ui.screens.UndoableDeletion
import lv.inbox.v2.rest.UserDataApiService
import lv.inbox.v2.sync.envelopes.DeleteSuppressionStore
import lv.inbox.v2.sync.envelopes.SyncAction
import lv.inbox.v2.userdata.data.UserDataViewModel

/** The home list: the active folder's envelopes, kept in step with the server, and the actions on them. */
@HiltViewModel
class EnvelopeListViewModel @Inject constructor(
    private val envelopeInteractor: EnvelopeInteractor,
    private val accountManagerSingleton: AccountManagerSingleton,
) : ViewModel() {
    private val _envelopeListState = MutableStateFlow(EnvelopeListState())
    val envelopeListState: StateFlow<EnvelopeListState> = _envelopeListState.asStateFlow()

    private val _shouldReloadList = MutableSharedFlow<ReloadType>(extraBufferCapacity = 8)
    val shouldReloadList: SharedFlow<ReloadType> = _shouldReloadList

    private val _errorState = MutableStateFlow("")
    val errorState: StateFlow<String> = _errorState.asStateFlow()

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private var activeFolder = ""
    private var initialized = false
    private var loadJob: Job? = null
    private var loadedLimit = PAGE_SIZE
    private val markedSeen = mutableSetOf<Long>()

    /** A delete waiting out its undo window. */
    private class PendingDelete(val account: String, val folder: String, val msguids: List<Long>, val job: Job)

    private val pendingDeletes = mutableListOf<PendingDelete>()

    init {
        viewModelScope.launch { envelopeInteractor.applyQueuedActions() }
    }

    private fun account(): String? = accountManagerSingleton.getActiveAccountOrNull()?.name

    fun ensureInitialized(folder: String, source: String) {
        if (initialized) return
        initialized = true
        setActiveFolder(folder)
    }

    fun setActiveFolder(folder: String) {
        if (folder == activeFolder && loadJob != null) return
        activeFolder = folder
        loadedLimit = PAGE_SIZE
        load(folder, showSpinner = true)
    }

    /** Shows the stored rows, syncs the folder with the server, then shows the result. */
    private fun load(folder: String, showSpinner: Boolean) {
        val account = account() ?: return
        loadJob?.cancel()
        if (folder == Folder.OUTBOX) {
            loadJob = viewModelScope.launch {
                envelopeInteractor.observeOutbox(account).collect { items ->
                    val pending = pendingDeletes.flatMap { it.msguids }.toSet()
                    _envelopeListState.update { it.copy(envelopeList = items.filter { e -> e.msguid !in pending }, isLoading = false) }
                }
            }
            return
        }
        loadJob = viewModelScope.launch {
            val accounts = accountManagerSingleton.getAccounts()
            _envelopeListState.update {
                it.copy(
                    isLoading = showSpinner || it.isLoading,
                    activeAccount = accountManagerSingleton.getActiveAccountOrNull(),
                    otherAccountsList = accounts.filter { a -> a.name != account },
                )
            }
            showFromDb(folder, account)
            val firstBefore = _envelopeListState.value.envelopeList.firstOrNull()?.msguid
            try {
                envelopeInteractor.syncFolder(folder, account)
                envelopeInteractor.getEnvelopes(0, loadedLimit, folder, account).collect { }
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                _errorState.value = e.message ?: e.toString()
            }
            showFromDb(folder, account)
            // New mail on top: the list (kept at its first row by key) scrolls up to show it.
            val firstAfter = _envelopeListState.value.envelopeList.firstOrNull()?.msguid
            _envelopeListState.update { it.copy(isLoading = false, shouldScrollToTop = it.shouldScrollToTop || (firstBefore != null && firstAfter != firstBefore)) }
            _shouldReloadList.tryEmit(ReloadType.FirstMessageOnly)
        }
    }

    private suspend fun showFromDb(folder: String, account: String) {
        if (_envelopeListState.value.isSearching || folder == Folder.OUTBOX) return
        val pending = pendingDeletes.filter { it.folder == folder && it.account == account }.flatMap { it.msguids }.toSet()
        val list = envelopeInteractor.getEnvelopesFromDb(loadedLimit, folder, account).filter { it.msguid !in pending }
        _envelopeListState.update { it.copy(envelopeList = list) }
    }

    fun triggerEnvelopeLoading(folder: String, forceLoadMore: Boolean) {
        activeFolder = folder
        load(folder, showSpinner = forceLoadMore)
    }

    /** Pages in older mail once the reader nears the end of the list. */
    fun notifyListMostlyAtLatestMessages(folder: String) {
        val account = account() ?: return
        val shown = _envelopeListState.value.envelopeList.count { it.folder == folder }
        if (shown < loadedLimit) return
        val page = loadedLimit / PAGE_SIZE
        loadedLimit += PAGE_SIZE
        viewModelScope.launch {
            val older = envelopeInteractor.getEnvelopes(page, PAGE_SIZE, folder, account).first()
            _envelopeListState.update { state ->
                val known = state.envelopeList.map { it.msguid }.toSet()
                state.copy(envelopeList = state.envelopeList + older.filter { it.msguid !in known })
            }
        }
    }

    fun syncOnResume(folder: String, source: String) {
        if (loadJob?.isActive == true) return
        load(folder, showSpinner = false)
    }

    fun getEnvelopeList() {
        load(activeFolder, showSpinner = false)
    }

    fun clearRestoreScrollFlag() = _envelopeListState.update { it.copy(shouldScrollToTopAfterRestore = false) }

    fun clearScrollToTopFlag() = _envelopeListState.update { it.copy(shouldScrollToTop = false) }

    fun onEnvelopeSelected(msguid: Long) = _envelopeListState.update { state ->
        val selected = state.selectedEnvelopesUidList
        state.copy(selectedEnvelopesUidList = if (msguid in selected) selected - msguid else selected + msguid)
    }

    fun cleanSelectedMessageList() = _envelopeListState.update { it.copy(selectedEnvelopesUidList = emptyList()) }

    /** Sets ([value] true) or clears one flag bit (2 seen, 4 important, label bits) on the messages. */
    fun onMessageFlagChange(msguids: List<Long>, flag: Int, value: Boolean, folder: String) {
        val account = account() ?: return
        if (flag == MessageFlag.Seen.bit && value) markedSeen.addAll(msguids)
        viewModelScope.launch {
            try {
                val changed = envelopeInteractor.updateFlags(account, folder, msguids, flag, value)
                replaceInList(changed)
            } catch (e: Exception) {
                _errorState.value = e.message ?: e.toString()
                showFromDb(folder, account)
            }
        }
    }

    private fun replaceInList(changed: List<EnvelopeModel>) {
        val byKey = changed.associateBy { it.folder to it.msguid }
        _envelopeListState.update { state ->
            state.copy(envelopeList = state.envelopeList.map { byKey[it.folder to it.msguid] ?: it })
        }
    }

    fun removeFromMarkedSeen(uid: Int) {
        markedSeen.remove(uid.toLong())
    }

    fun isMailPlusAccount(context: Context): Boolean {
        val account = accountManagerSingleton.getActiveAccountOrNull() ?: return false
        val transaction = UserDataViewModel.storedTransaction(AccountManager.get(context), account)
        return UserDataApiService.Companion.UserData.isMailPlusActive(transaction)
    }

    fun isEuDomain(context: Context): Boolean =
        accountManagerSingleton.getActiveAccountOrNull()?.name?.substringAfter('@')?.endsWith(".eu") == true

    fun moveMessagesInViewModelScope(messageIds: List<Long>, context: Context, currentFolder: String, targetFolder: String) {
        viewModelScope.launch {
            onMessagesListActionClick(messageIds, context, SyncAction.ACTION_MOVE, currentFolder, targetFolder)
        }
    }

    /**
     * Moves or deletes the messages. With a [delay] (the undo window of a delete) the server call waits
     * in the queue; [undoPendingDeletes] can still take it back.
     */
    suspend fun onMessagesListActionClick(
        selectedIds: List<Long>,
        context: Context,
        action: SyncAction,
        currentFolder: String,
        targetFolder: String = "",
        delay: Long = 0L,
    ) {
        val account = account() ?: return
        if (selectedIds.isEmpty()) return
        envelopeInteractor.queueAction(account, currentFolder, selectedIds, action, targetFolder)
        _envelopeListState.update { state ->
            state.copy(envelopeList = state.envelopeList.filterNot { it.folder == currentFolder && it.msguid in selectedIds })
        }
        if (delay > 0L) {
            val job = viewModelScope.launch {
                delay(delay)
                commit(account, currentFolder, selectedIds, action, targetFolder)
            }
            pendingDeletes += PendingDelete(account, currentFolder, selectedIds, job)
        } else {
            commit(account, currentFolder, selectedIds, action, targetFolder)
        }
    }

    private suspend fun commit(account: String, folder: String, msguids: List<Long>, action: SyncAction, targetFolder: String) {
        pendingDeletes.removeAll { it.account == account && it.folder == folder && it.msguids == msguids }
        try {
            envelopeInteractor.applyAction(account, folder, msguids, action, targetFolder)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            _errorState.value = e.message ?: e.toString()
        }
        if (folder == activeFolder) showFromDb(folder, account)
    }

    /** Takes the messages off the list for a delete that can still be undone. */
    fun removeEnvelopesTemporarily(msguids: List<Long>): List<UndoableDeletion> {
        val list = _envelopeListState.value.envelopeList
        val removed = list.withIndex()
            .filter { it.value.msguid in msguids && it.value.folder == activeFolder }
            .map { UndoableDeletion(it.value, it.index) }
        _envelopeListState.update { state -> state.copy(envelopeList = state.envelopeList.filterNot { e -> removed.any { it.envelope == e } }) }
        return removed
    }

    /** Cancels the waiting deletes of these messages and puts them back in the list. */
    fun undoPendingDeletes(deletions: List<UndoableDeletion>) {
        if (deletions.isEmpty()) return
        val msguids = deletions.map { it.envelope.msguid }.toSet()
        val undone = pendingDeletes.filter { p -> p.msguids.any { it in msguids } }
        undone.forEach { it.job.cancel() }
        pendingDeletes.removeAll(undone)
        viewModelScope.launch {
            deletions.groupBy { it.envelope.account to it.envelope.folder }.forEach { (key, group) ->
                envelopeInteractor.cancelAction(key.first, key.second, group.map { it.envelope.msguid }, SyncAction.ACTION_DELETE)
                group.forEach { envelopeInteractor.restoreEnvelope(it.envelope) }
            }
            _envelopeListState.update { state ->
                val list = state.envelopeList.toMutableList()
                deletions.sortedBy { it.index }.forEach { d ->
                    if (list.none { it.msguid == d.envelope.msguid && it.folder == d.envelope.folder }) {
                        list.add(d.index.coerceAtMost(list.size), d.envelope)
                    }
                }
                state.copy(envelopeList = list)
            }
        }
    }

    /** Sends the waiting deletes now (before an account switch), then calls [onCommitted]. */
    fun commitPendingDeletions(context: Context, onCommitted: () -> Unit) {
        val waiting = pendingDeletes.toList()
        waiting.forEach { it.job.cancel() }
        viewModelScope.launch {
            waiting.forEach { commit(it.account, it.folder, it.msguids, SyncAction.ACTION_DELETE, "") }
            onCommitted()
        }
    }

    fun onTriggerEnvelopeEvents(event: EnvelopeListEvents, selectedFolder: String) {
        when (event) {
            is EnvelopeListEvents.refresh -> {
                activeFolder = selectedFolder
                load(selectedFolder, showSpinner = false)
            }
            is EnvelopeListEvents.OnSwitchAccount -> {
                accountManagerSingleton.setActiveAccount(event.account)
                activeFolder = selectedFolder
                loadedLimit = PAGE_SIZE
                _envelopeListState.update { it.copy(envelopeList = emptyList(), selectedEnvelopesUidList = emptyList(), shouldScrollToTop = true) }
                load(selectedFolder, showSpinner = true)
            }
        }
    }

    fun setQuery(query: String) {
        _query.value = query
    }

    /** Searches the folder: the stored envelopes first, the server when none match. */
    fun onSearchTextChanged(folder: String, query: String) {
        val account = account() ?: return
        if (query.isBlank()) {
            if (_envelopeListState.value.isSearching) clearSearch()
            return
        }
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _envelopeListState.update { it.copy(isSearching = true, isLoading = true) }
            val found = try {
                envelopeInteractor.search(0, PAGE_SIZE, folder, account, query).first()
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                _errorState.value = e.message ?: e.toString()
                emptyList()
            }
            _envelopeListState.update { it.copy(envelopeList = found.filterNot { e -> e.nullEnvelope() }, isLoading = false, shouldScrollToTop = true) }
        }
    }

    fun clearSearch() {
        _query.value = ""
        if (!_envelopeListState.value.isSearching) return
        _envelopeListState.update { it.copy(isSearching = false) }
        load(activeFolder, showSpinner = false)
    }

    fun clearError() {
        _errorState.value = ""
    }

    /** Prints the message through the system print service. */
    fun printEmail(context: Context, envelope: EnvelopeModel, message: Message) {
        val webView = WebView(context)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                val jobName = envelope.subject ?: "mail"
                printManager.print(jobName, view.createPrintDocumentAdapter(jobName), PrintAttributes.Builder().build())
            }
        }
        val header = "<h3>${android.text.Html.escapeHtml(envelope.subject ?: "")}</h3><p>${android.text.Html.escapeHtml(envelope.fromAddress ?: "")}</p>"
        webView.loadDataWithBaseURL(null, header + (message.messageText ?: ""), "text/html", "UTF-8", null)
    }

    /** Deletes still in their undo window stay queued (sent at the next start); sync keeps them hidden through the queue. */
    override fun onCleared() {
        pendingDeletes.forEach { DeleteSuppressionStore.release(it.account, it.folder, it.msguids) }
    }

    companion object {
        const val PAGE_SIZE = 50
    }
}
