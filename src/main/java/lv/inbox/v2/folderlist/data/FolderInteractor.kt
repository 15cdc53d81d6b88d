/*
 * Adapts FolderRepository results into Flows of DataState, so a caller sees a loading state first
 * and then success or error values, without handling exceptions itself. Account-scoped operations
 * take the user name from AccountManagerSingleton's active account. Reads map each repository
 * emission to success and turn upstream exceptions into an error. Remote folder actions collect
 * ApiResponse values and translate Success and Error one by one. Error text is the exception
 * message passed through toString, so a null message becomes the text "null".
 */
package lv.inbox.v2.folderlist.data

import io.ktor.client.statement.HttpResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

import lv.inbox.v2.folderlist.datasource.local.FolderRepository
import lv.inbox.v2.folderlist.model.AccountWithRecent
import lv.inbox.v2.folderlist.model.FolderModel
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.messagelist.util.DataState

/**
 * The only state is the two injected dependencies, so each call builds a fresh Flow and instances
 * can be shared.
 */
class FolderInteractor(
    private val folderRepository: FolderRepository,
    private val accountManagerSingleton: AccountManagerSingleton
) {

    /**
     * Refreshes the given folder for the active account and observes the result.
     */
    fun updateFolder(folderFullName: String): Flow<DataState<List<FolderModel>>> {
        // The active account is read when updateFolder is called, not when the flow is collected;
        // with no account, the returned flow emits only the error, with no loading state before
        // it.
        val account = accountManagerSingleton.getActiveAccountOrNull()
            ?: return flow { emit(DataState.error("No active account")) }
        val userName = account.name

        // onStart sits after map, so loading is emitted ahead of the first success. catch comes
        // later, so it handles failures from the repository and map but not from collectors.
        // flowOn moves all of this upstream work, including the loading emission, onto the IO
        // dispatcher.
        return folderRepository.refreshAndObserve(userName, folderFullName)
            .map { DataState.success(it) }
            .onStart { emit(DataState.loading()) }
            .catch { emit(DataState.error(it.message.toString())) }
            .flowOn(Dispatchers.IO)
    }

    /**
     * Unlike the other reads, the account name comes from the caller, and there is no flowOn, so
     * the work runs in the collector's context.
     */
    fun execute(accountName: String): Flow<DataState<List<FolderModel>>> = flow {
        emit(DataState.loading())
        emitAll(
            folderRepository.getFolderList(accountName)
                .map { DataState.success(it) }
                .catch { emit(DataState.error(it.message.toString())) }
        )
    }

    /**
     * Reads the active account's folder list from local storage.
     */
    fun getLocalFolders(): Flow<DataState<List<FolderModel>>> = flow {
        emit(DataState.loading())
        // Here the account is resolved on each collection, so a collector with no active account
        // sees loading followed by the error.
        val account = accountManagerSingleton.getActiveAccountOrNull()
        if (account == null) {
            emit(DataState.error("No active account"))
            return@flow
        }
        emitAll(
            folderRepository.getLocalFolders(account.name)
                .map { DataState.success(it) }
                .catch { emit(DataState.error(it.message.toString())) }
        )
    }.flowOn(Dispatchers.IO)

    /**
     * Reads folder recents for all accounts.
     */
    fun getAllFoldersRecents(): Flow<DataState<List<AccountWithRecent>>> = flow {
        emit(DataState.loading())
        // Not tied to an account, so it neither needs nor checks an active account.
        emitAll(
            folderRepository.getAllFoldersRecents()
                .map { DataState.success(it) }
                .catch { emit(DataState.error(it.message.toString())) }
        )
    }

    /**
     * Refreshes folders for all accounts.
     * Skips accounts that don't have an auth token.
     */
    suspend fun refreshFoldersForAllAccounts() {
        // Accounts are refreshed one after another. There is no try here, so an exception from one
        // refresh ends the loop and propagates to the caller.
        val accounts = accountManagerSingleton.getAccounts()
        accounts.forEach { account ->
            val token = accountManagerSingleton.getAuthTokenForAccount(account)
            // Acts as a continue: a null or empty token skips only this account.
            if (token.isNullOrEmpty()) return@forEach
            folderRepository.refreshFoldersForAccount(account.name, token)
        }
    }

    fun createFolder(newFolderName: String): Flow<DataState<List<FolderModel>>> = flow {
        emit(DataState.loading())
        try {
            // With no active account, the !! throws NullPointerException, which the catch below
            // turns into an error emission.
            val account = accountManagerSingleton.getActiveAccountOrNull()!!
            folderRepository.createFolder(account.name, newFolderName).collect {
                // Success carries the result in data; Error carries an exception whose message
                // becomes the error text. Every repository emission is forwarded, so several can
                // follow the single loading state.
                when (it) {
                    is ApiResponse.Success -> {
                        emit(DataState.success(it.data))
                    }
                    is ApiResponse.Error -> {
                        emit(DataState.error(it.exception.message.toString()))
                    }
                }
            }
        } catch (e: Exception) {
            emit(DataState.error(e.message.toString()))
        }
    }

    /**
     * Like the other folder actions below, this one passes the folder name straight through
     * without looking up an account, and the success value is the raw HttpResponse.
     */
    fun turnOffNotificationToFolder(folderName: String): Flow<DataState<HttpResponse>> = flow {
        emit(DataState.loading())
        try {
            folderRepository.turnOffNotificationToFolder(folderName).collect {
                when (it) {
                    is ApiResponse.Success -> {
                        emit(DataState.success(it.data))
                    }
                    is ApiResponse.Error -> {
                        emit(DataState.error(it.exception.message.toString()))
                    }
                }
            }
        } catch (e: Exception) {
            emit(DataState.error(e.message.toString()))
        }
    }

    fun turnOnNotificationToFolder(folderName: String): Flow<DataState<HttpResponse>> = flow {
        emit(DataState.loading())
        try {
            folderRepository.turnOnNotificationToFolder(folderName).collect {
                when (it) {
                    is ApiResponse.Success -> {
                        emit(DataState.success(it.data))
                    }
                    is ApiResponse.Error -> {
                        emit(DataState.error(it.exception.message.toString()))
                    }
                }
            }
        } catch (e: Exception) {
            emit(DataState.error(e.message.toString()))
        }
    }

    fun purgeFolder(folderName: String): Flow<DataState<HttpResponse>> = flow {
        emit(DataState.loading())
        try {
            folderRepository.purgeFolder(folderName).collect {
                when (it) {
                    is ApiResponse.Success -> {
                        emit(DataState.success(it.data))
                    }
                    is ApiResponse.Error -> {
                        emit(DataState.error(it.exception.message.toString()))
                    }
                }
            }
        } catch (e: Exception) {
            emit(DataState.error(e.message.toString()))
        }
    }

    /**
     * Both names go to the repository unchanged, so checking that the new name is valid or unused
     * is left to the repository or the server.
     */
    fun renameFolder(oldFolderName: String, newFolderName: String): Flow<DataState<HttpResponse>> = flow {
        emit(DataState.loading())
        try {
            folderRepository.renameFolder(oldFolderName, newFolderName).collect {
                when (it) {
                    is ApiResponse.Success -> {
                        emit(DataState.success(it.data))
                    }
                    is ApiResponse.Error -> {
                        emit(DataState.error(it.exception.message.toString()))
                    }
                }
            }
        } catch (e: Exception) {
            emit(DataState.error(e.message.toString()))
        }
    }

    fun deleteFolder(folderFullName: String): Flow<DataState<HttpResponse>> = flow {
        emit(DataState.loading())
        try {
            folderRepository.deleteFolder(folderFullName).collect {
                when (it) {
                    is ApiResponse.Success -> {
                        emit(DataState.success(it.data))
                    }
                    is ApiResponse.Error -> {
                        emit(DataState.error(it.exception.message.toString()))
                    }
                }
            }
        } catch (e: Exception) {
            emit(DataState.error(e.message.toString()))
        }
    }

    /**
     * With no active account, this returns without doing anything and without reporting it.
     */
    suspend fun clearRecentForFolder(folderFullName: String) {
        val account = accountManagerSingleton.getActiveAccountOrNull() ?: return
        folderRepository.clearRecentForFolder(account.name, folderFullName)
    }
}
