/*
 * Holds the drawer's folder state and reloads it whenever the active account changes. Collectors
 * started in init keep folderListState current: per-account recent counts, bridge actions that
 * replace the list or ask for a reload, and account-manager changes. A further job follows the
 * interactor's folder flow for one account. loadedAccount records which account that job belongs
 * to, and loadFolders, setActiveFolder and the change collector compare it with the active account
 * to decide on a reload. All folder actions go through runAction, which shows errors and reloads
 * only on success.
 */
package lv.inbox.v2.folderlist.data

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import lv.inbox.v2.folderlist.model.AccountWithRecent
import lv.inbox.v2.folderlist.model.Folder
import lv.inbox.v2.folderlist.model.FolderModel
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.messagelist.util.DataState

/**
 * The snapshot the drawer renders. error is non-null and is the empty string when there is nothing
 * to show.
 */
data class FolderListState(
    val folderList: List<FolderModel> = emptyList(),
    val foldersRecents: List<AccountWithRecent> = emptyList(),
    val isLoading: Boolean = false,
    val error: String = "",
)

/** The drawer's folder list with its counts, the chosen folder, and the folder actions. */
@HiltViewModel
class FolderViewModel @Inject constructor(
    private val folderInteractor: FolderInteractor,
    private val folderUiBridge: FolderUiBridge,
    private val accountManagerSingleton: AccountManagerSingleton,
) : ViewModel() {
    private val _folderListState = mutableStateOf(FolderListState())
    val folderListState: State<FolderListState> = _folderListState

    /**
     * Starts on the inbox; the value is a folder name string.
     */
    private val _activeFolder = MutableStateFlow(Folder.INBOX)
    val activeFolder: StateFlow<String> = _activeFolder.asStateFlow()

    private var foldersJob: Job? = null
    /**
     * Name of the account whose folders the running job follows. It is null when no account was
     * active at the last load.
     */
    private var loadedAccount: String? = null

    init {
        viewModelScope.launch {
            // Only non-null data replaces the recents, so loading and error emissions keep the
            // previous counts.
            folderInteractor.getAllFoldersRecents().collect { state ->
                state.data?.let { _folderListState.value = _folderListState.value.copy(foldersRecents = it) }
            }
        }
        viewModelScope.launch {
            folderUiBridge.actions.collect { action ->
                when (action) {
                    is FolderUiAction.ReplaceFolders -> _folderListState.value = _folderListState.value.copy(folderList = action.items)
                    // A recalculation request reloads the whole folder list for the active
                    // account.
                    FolderUiAction.RecalculateRecents -> loadFolders()
                }
            }
        }
        // Initial load for whichever account is active when the ViewModel is created.
        loadFolders()
        // A sign-in (the first account or an added one) makes another account active: its folders load.
        viewModelScope.launch {
            accountManagerSingleton.changes.collect {
                // Compared by account name, so a change event that keeps the same account does not
                // reload.
                if (accountManagerSingleton.getActiveAccountOrNull()?.name != loadedAccount) loadFolders()
            }
        }
    }

    /**
     * An emission with no data keeps the previous list, so a loading or failed refresh does not
     * blank the drawer. An emission with no message clears the error.
     */
    private fun applyFolders(state: DataState<List<FolderModel>>) {
        _folderListState.value = _folderListState.value.copy(
            folderList = state.data ?: _folderListState.value.folderList,
            isLoading = state.isLoading,
            error = state.message.orEmpty(),
        )
    }

    /** Refreshes the active account's folders from the server and follows the stored list. */
    fun loadFolders() {
        // Recorded before launching, so later comparisons treat this account as loaded even while
        // its load is still running.
        loadedAccount = accountManagerSingleton.getActiveAccountOrNull()?.name
        // Only one folder flow runs at a time. Cancelling the previous one keeps an older
        // account's late results from overwriting the new account's.
        foldersJob?.cancel()
        foldersJob = viewModelScope.launch {
            // The currently chosen folder is passed along with the update request.
            folderInteractor.updateFolder(_activeFolder.value).collect { applyFolders(it) }
        }
    }

    /** Chooses the folder; after an account switch the new account's folders are loaded too. */
    fun setActiveFolder(folder: String) {
        _activeFolder.value = folder
        // A folder change alone does not reload; only an active account that differs from the
        // loaded one does.
        if (accountManagerSingleton.getActiveAccountOrNull()?.name != loadedAccount) loadFolders()
    }

    /**
     * Waits for the all-accounts refresh to finish and then restarts the active account's flow. If
     * the refresh throws, the reload is skipped.
     */
    suspend fun refreshFoldersForAllAccounts() {
        folderInteractor.refreshFoldersForAllAccounts()
        loadFolders()
    }

    /**
     * Collects one action flow to completion. Any emission with a message marks the action failed
     * and shows that message, and onDone receives every emission that is not loading.
     */
    private fun <T> runAction(flow: Flow<DataState<T>>, onDone: (DataState<T>) -> Unit = {}) {
        viewModelScope.launch {
            var failed = false
            flow.collect { state ->
                if (state.message != null) {
                    failed = true
                    _folderListState.value = _folderListState.value.copy(error = state.message)
                }
                if (!state.isLoading) onDone(state)
            }
            // A failed action keeps its error on show; a successful one shows the new list.
            if (!failed) loadFolders()
        }
    }

    /**
     * Create also applies the returned folders as soon as they arrive, before the follow-up
     * reload.
     */
    fun createFolder(name: String) = runAction(folderInteractor.createFolder(name)) { state -> state.data?.let { applyFolders(state) } }

    fun renameFolder(oldName: String, newName: String) = runAction(folderInteractor.renameFolder(oldName, newName))

    fun deleteFolder(fullName: String) = runAction(folderInteractor.deleteFolder(fullName))

    fun purgeFolder(fullName: String) = runAction(folderInteractor.purgeFolder(fullName))

    fun turnOnNotification(fullName: String) = runAction(folderInteractor.turnOnNotificationToFolder(fullName))

    fun turnOffNotification(fullName: String) = runAction(folderInteractor.turnOffNotificationToFolder(fullName))

    /**
     * Failures show as error text, and this path never reloads the folder list itself.
     */
    fun clearRecentForFolder(fullName: String) {
        viewModelScope.launch {
            runCatching { folderInteractor.clearRecentForFolder(fullName) }
                .onFailure { _folderListState.value = _folderListState.value.copy(error = it.message.orEmpty()) }
        }
    }
}
