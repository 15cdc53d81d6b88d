/*
 * Syncs an account's folder list between the mail API and the local folder table. Every read of
 * the server list goes through fetchFolders, which decodes the JSON and replaces the account's
 * rows through FolderDao, so the local flows update after any call that refetches. Folder actions
 * on the active account share folderCall, which wraps the HTTP call and a follow-up refresh into
 * one ApiResponse emission. createFolder does the same for a given account and returns the new
 * list.
 */
package lv.inbox.v2.folderlist.datasource.local

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable
import lv.inbox.v2.folderlist.data.ApiResponse
import lv.inbox.v2.folderlist.datasource.server.FolderRequestConfig
import lv.inbox.v2.folderlist.model.AccountWithRecent
import lv.inbox.v2.folderlist.model.Folder
import lv.inbox.v2.folderlist.model.FolderModel
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.messagelist.datasource.server.bearerFor
import lv.inbox.v2.messagelist.datasource.server.mailJson
import lv.inbox.v2.messagelist.datasource.server.pathSegment
import lv.inbox.v2.messagelist.datasource.server.successText

/** Folders whose recent count lights no badge. */
val blacklistFolderRecent: Set<String> = setOf(Folder.SENT, Folder.DRAFT, Folder.SPAM, Folder.TRASH)

/**
 * Body of renameFolder's PATCH, carrying the new name under the key name.
 */
@Serializable
data class RenameFolderRequest(val name: String)

/**
 * Body of turnOffNotificationToFolder's POST, naming the folder by its full name.
 */
@Serializable
data class FolderNotificationRequest(val folder: String)

/** The folder list (FolderRequestConfig's URLs) and its local copy. */
class FolderRepository(
    private val context: Context,
    private val httpClient: HttpClient,
    private val folderDao: FolderDao,
    private val accountManagerSingleton: AccountManagerSingleton,
) {
    // Reads the platform ANDROID_ID to identify this device to the notification URLs; the lint
    // suppression covers that hardware-id read. When the lookup returns null, the fixed string
    // "device" is used instead.
    @SuppressLint("HardwareIds")
    private fun deviceId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "device"

    // Throws when no account exists. Inside folderCall's runCatching this becomes an
    // ApiResponse.Error rather than a crash.
    private fun activeAccountName(): String =
        accountManagerSingleton.getActiveAccountOrNull()?.name ?: throw IllegalStateException("No active account")

    // With a token, that token is sent as the bearer header; without one, bearerFor supplies the
    // account's stored credentials. An exception from the request or the decoding propagates
    // before replaceFolders runs, so the old rows stay in place.
    private suspend fun fetchFolders(account: String, token: String? = null): List<FolderModel> {
        val text = httpClient.get(FolderRequestConfig.getFolderListUrl(account)) {
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token") else bearerFor(accountManagerSingleton, account)
        }.successText()
        val folders = mailJson.decodeFromString<List<FolderModel>>(text)
        folderDao.replaceFolders(account, folders)
        // Returns the list as decoded, not the account-stamped rows that replaceFolders stored.
        return folders
    }

    /** Fetches the account's folders and then follows the local list. */
    fun refreshAndObserve(user: String, folder: String): Flow<List<FolderModel>> = flow {
        // The fetch finishes before observation starts. A failed fetch ends the flow with its
        // exception, and no local rows are emitted.
        fetchFolders(user)
        emitAll(folderDao.observeFolders(user))
    }

    fun getFolderList(account: String): Flow<List<FolderModel>> = flow {
        // Emits one snapshot and completes, with each row's account set as FolderDao does.
        emit(fetchFolders(account).map { it.copy(account = account) })
    }

    fun getLocalFolders(account: String): Flow<List<FolderModel>> = folderDao.observeFolders(account)

    fun getAllFoldersRecents(): Flow<List<AccountWithRecent>> = folderDao.observeRecents()

    // For callers that hold a fresh token rather than the stored one. Exceptions reach the caller.
    suspend fun refreshFoldersForAccount(account: String, token: String) {
        fetchFolders(account, token)
    }

    // The new name is encoded by pathSegment before it goes into the URL. Success carries the
    // refreshed list. A failure in either the create or the refetch becomes one ApiResponse.Error.
    fun createFolder(account: String, newFolderName: String): Flow<ApiResponse<List<FolderModel>>> = flow {
        emit(
            runCatching {
                httpClient.put(FolderRequestConfig.createFolder(account, pathSegment(newFolderName))) {
                    bearerFor(accountManagerSingleton, account)
                }.successText()
                fetchFolders(account)
            }.fold({ ApiResponse.Success(it) }, { ApiResponse.Error(it) }),
        )
    }

    /** Runs one call for the active account, refreshing the folder list after it. */
    private fun folderCall(call: suspend (String) -> HttpResponse): Flow<ApiResponse<HttpResponse>> = flow {
        // The flow emits exactly once.
        emit(
            runCatching {
                val account = activeAccountName()
                val response = call(account)
                // Runs before the refresh. If it throws, the refresh is skipped and the result is
                // Error.
                response.successText()
                // A failure of the refresh itself is swallowed, so the action still reports
                // Success with its response.
                runCatching { fetchFolders(account) }
                response
            }.fold({ ApiResponse.Success(it) }, { ApiResponse.Error(it) }),
        )
    }

    // Turning off is a POST of the folder name in a JSON body to the device's URL. Turning on,
    // below, is a DELETE that names the folder in the path.
    fun turnOffNotificationToFolder(folderFullName: String): Flow<ApiResponse<HttpResponse>> = folderCall { account ->
        httpClient.post(FolderRequestConfig.turnOffNotificationToFolder(deviceId())) {
            bearerFor(accountManagerSingleton, account)
            contentType(ContentType.Application.Json)
            setBody(mailJson.encodeToString(FolderNotificationRequest(folderFullName)))
        }
    }

    fun turnOnNotificationToFolder(folderFullName: String): Flow<ApiResponse<HttpResponse>> = folderCall { account ->
        httpClient.delete(FolderRequestConfig.turnOnNotificationToFolder(deviceId(), pathSegment(folderFullName))) {
            bearerFor(accountManagerSingleton, account)
        }
    }

    fun purgeFolder(folderFullName: String): Flow<ApiResponse<HttpResponse>> = folderCall { account ->
        httpClient.post(FolderRequestConfig.purgeFolder(account, pathSegment(folderFullName))) {
            bearerFor(accountManagerSingleton, account)
        }
    }

    // The old name goes into the path and the new one into the body.
    fun renameFolder(oldFolderName: String, newFolderName: String): Flow<ApiResponse<HttpResponse>> = folderCall { account ->
        httpClient.patch(FolderRequestConfig.renameFolder(account, pathSegment(oldFolderName))) {
            bearerFor(accountManagerSingleton, account)
            contentType(ContentType.Application.Json)
            setBody(mailJson.encodeToString(RenameFolderRequest(newFolderName)))
        }
    }

    fun deleteFolder(folderFullName: String): Flow<ApiResponse<HttpResponse>> = folderCall { account ->
        httpClient.delete(FolderRequestConfig.deleteFolder(account, pathSegment(folderFullName))) {
            bearerFor(accountManagerSingleton, account)
        }
    }

    // Unlike the folderCall actions, failures are thrown to the caller. Only the local row's count
    // is zeroed after the server call, without a full refresh. If no local row exists, setRecent
    // changes nothing.
    suspend fun clearRecentForFolder(account: String, folderFullName: String) {
        httpClient.delete(FolderRequestConfig.clearRecent(account, pathSegment(folderFullName))) {
            bearerFor(accountManagerSingleton, account)
        }.successText()
        folderDao.setRecent(account, folderFullName, 0)
    }
}
