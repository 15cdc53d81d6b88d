/*
 * Caches each account's user data and avatar URL in two StateFlows keyed by account name, and
 * falls back to the copy in AccountManager when a flow has no entry. Collecting either flow starts
 * at most one server load per account. getUserDataForAccount writes results to AccountManager
 * before the flows. Avatar uploads show the local image at once, then swap in the server URL, or
 * the previous one if the upload fails. The companion reads the stored copy without a view model,
 * as the Mail Plus checks do.
 */
package lv.inbox.v2.userdata.data

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lv.inbox.mailapp.util.AppConf
import lv.inbox.v2.compat.userAuthenticationBlocking
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.rest.UserDataApiService
import lv.inbox.v2.rest.UserDataApiService.Companion.ActiveTransaction
import lv.inbox.v2.rest.UserDataApiService.Companion.UserData

/**
 * User data (names, Mail Plus transaction) and avatars of the signed-in accounts. What the server
 * last answered is kept in the account's AccountManager user data, so it shows before the next
 * load and survives a restart.
 */
@HiltViewModel
class UserDataViewModel @Inject constructor(
    private val userDataApiService: UserDataApiService,
    private val appConf: AppConf,
    private val accountManagerSingleton: AccountManagerSingleton,
) : ViewModel() {

    /**
     * Maps account name to the user data loaded in this view model. A missing key means nothing
     * was loaded yet, and the stored copy is used instead.
     */
    private val userData = MutableStateFlow<Map<String, UserData>>(emptyMap())
    /**
     * A key holding null is a real answer. getAvatarUrlFlow returns it instead of falling back,
     * which is why it tests containsKey.
     */
    private val avatarUrls = MutableStateFlow<Map<String, String?>>(emptyMap())
    /**
     * Names of accounts whose load has started. It is never cleared, so the flows load each
     * account once per view model. getUserDataFromLogin loads again regardless.
     */
    private val requested = mutableSetOf<String>()

    /**
     * distinctUntilChanged drops re-emissions caused by other accounts' entries changing. onStart
     * runs on every collection, but loadOnce launches only the first time.
     */
    fun getUserDataFlow(account: Account, context: Context): Flow<UserData?> =
        userData.map { it[account.name] ?: storedUserData(AccountManager.get(context), account) }
            .distinctUntilChanged()
            .onStart { loadOnce(context, account) }

    fun getAvatarUrlFlow(account: Account, context: Context): Flow<String?> =
        avatarUrls.map { urls ->
            if (urls.containsKey(account.name)) urls[account.name]
            else AccountManager.get(context).getUserData(account, KEY_AVATAR_URL)
        }
            .distinctUntilChanged()
            .onStart { loadOnce(context, account) }

    /** Loads the account's user data and avatar URL from the server. */
    suspend fun getUserDataForAccount(context: Context, account: Account) {
        // The AccountManager reads and writes, the token lookup and both server calls all run on
        // Dispatchers.IO.
        val accountManager = AccountManager.get(context)
        try {
            withContext(Dispatchers.IO) {
                // Without a token the load ends quietly and nothing changes.
                val token = accessToken(accountManager, account) ?: return@withContext
                val data = userDataApiService.getUserData(token)
                // The data is stored before the flow is updated, so it survives a restart.
                storeUserData(accountManager, account, data)
                userData.update { it + (account.name to data) }
                // The avatar is fetched after the user data. If this call throws, the user data is
                // already saved and shown, and only the avatar URL stays as before.
                val url = userDataApiService.getAvatarUrl(token)
                accountManager.setUserData(account, KEY_AVATAR_URL, url)
                avatarUrls.update { it + (account.name to url) }
            }
        } catch (e: Exception) {
            // Every failure ends here and is only logged; the flows keep their earlier values.
            Log.e(TAG, "User data load failed for ${account.name}", e)
        }
    }

    /** Reloads the active account's user data, e.g. after the subscription dialog. */
    fun getUserDataFromLogin(context: Context) {
        // With no active account nothing is reloaded.
        val account = accountManagerSingleton.getActiveAccountOrNull() ?: return
        viewModelScope.launch { getUserDataForAccount(context, account) }
    }

    /** A picked image: shown at once from its own URI, then uploaded. */
    fun uploadAvatar(context: Context, uri: Uri, isTemp: Boolean, account: Account) {
        viewModelScope.launch {
            val bytes = withContext(Dispatchers.IO) {
                // A null stream (the provider cannot open the uri) ends the launch without
                // changing anything. The whole image is read into memory.
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } ?: return@launch
            // The uri string is shown at once. A temp source is deleted after a successful upload
            // only when its uri has a path.
            upload(context, account, uri.toString(), bytes, if (isTemp) uri.path?.let(::File) else null)
        }
    }

    /** A camera picture: written to a file that is shown at once, then uploaded. */
    fun uploadAvatar(context: Context, bitmap: Bitmap, isTemp: Boolean, account: Account) {
        viewModelScope.launch {
            val (file, bytes) = withContext(Dispatchers.IO) {
                val out = ByteArrayOutputStream()
                // The picture is encoded as JPEG at quality 90. The same bytes go to the cache
                // file and to the upload.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                // Account name plus time in milliseconds gives each picture its own file, and so
                // its own uri.
                val file = File(context.cacheDir, "avatar_${account.name}_${System.currentTimeMillis()}.jpg")
                file.writeBytes(out.toByteArray())
                file to out.toByteArray()
            }
            upload(context, account, Uri.fromFile(file).toString(), bytes, if (isTemp) file else null)
        }
    }

    private suspend fun upload(context: Context, account: Account, localUrl: String, bytes: ByteArray, tempFile: File?) {
        val accountManager = AccountManager.get(context)
        // The URL shown before this upload, taken from the flow or else from storage, is kept to
        // restore it on failure.
        val previous = avatarUrls.value[account.name] ?: accountManager.getUserData(account, KEY_AVATAR_URL)
        // Shows the local image right away, before any network call.
        avatarUrls.update { it + (account.name to localUrl) }
        try {
            val url = withContext(Dispatchers.IO) {
                // A missing token throws, so it goes through the same rollback as a failed upload.
                val token = accessToken(accountManager, account) ?: throw IllegalStateException("No token for ${account.name}")
                userDataApiService.uploadAvatar(token, bytes)
            }
            accountManager.setUserData(account, KEY_AVATAR_URL, url)
            avatarUrls.update { it + (account.name to url) }
            // The temp file is deleted only after success; on failure it stays.
            tempFile?.delete()
        } catch (e: Exception) {
            Log.e(TAG, "Avatar upload failed for ${account.name}", e)
            // Restores the earlier URL in the flow only. AccountManager was not changed before the
            // upload succeeded.
            avatarUrls.update { it + (account.name to previous) }
        }
    }

    private fun loadOnce(context: Context, account: Account) {
        // add is true only for the first caller per name. The lock keeps two collectors starting
        // at once from both seeing true.
        val first = synchronized(requested) { requested.add(account.name) }
        if (first) viewModelScope.launch { getUserDataForAccount(context, account) }
    }

    /**
     * Blocking lookup. Both callers run it inside withContext(Dispatchers.IO).
     */
    private fun accessToken(accountManager: AccountManager, account: Account): String? =
        userAuthenticationBlocking(accountManager, account, appConf.getAccountType())?.token

    companion object {
        private const val TAG = "UserDataViewModel"
        const val KEY_FORENAME = "forename"
        const val KEY_SURNAME = "surname"
        const val KEY_ACTIVE_TRANSACTION = "activeTransaction"
        const val KEY_AVATAR_URL = "avatarUrl"

        /**
         * The transaction is stored as JSON text; no transaction writes null.
         */
        private fun storeUserData(accountManager: AccountManager, account: Account, data: UserData) {
            accountManager.setUserData(account, KEY_FORENAME, data.forename)
            accountManager.setUserData(account, KEY_SURNAME, data.surname)
            accountManager.setUserData(
                account,
                KEY_ACTIVE_TRANSACTION,
                data.activeTransaction?.let { UserDataApiService.json.encodeToString(ActiveTransaction.serializer(), it) },
            )
        }

        /** The user data last stored for the account; null when none was ever loaded. */
        fun storedUserData(accountManager: AccountManager, account: Account): UserData? {
            val forename = accountManager.getUserData(account, KEY_FORENAME)
            val surname = accountManager.getUserData(account, KEY_SURNAME)
            val transaction = storedTransaction(accountManager, account)
            // Returns null when all three values are absent, so an account never loaded shows no
            // data instead of an empty record.
            if (forename == null && surname == null && transaction == null) return null
            return UserData(forename = forename, surname = surname, activeTransaction = transaction)
        }

        fun storedTransaction(accountManager: AccountManager, account: Account): ActiveTransaction? =
            accountManager.getUserData(account, KEY_ACTIVE_TRANSACTION)?.let {
                // Text that does not decode counts as no transaction, the same as a missing value.
                runCatching { UserDataApiService.json.decodeFromString(ActiveTransaction.serializer(), it) }.getOrNull()
            }
    }
}
