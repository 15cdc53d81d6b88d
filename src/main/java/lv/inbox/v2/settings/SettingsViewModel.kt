/*
 * Lets the settings screens read and change settings without holding SettingsDataStore themselves.
 * Its flows are the store's own StateFlow instances, not copies, so every view model and the store
 * see the same current values. Each save goes straight to the store.
 */
package lv.inbox.v2.settings

import android.accounts.Account
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import lv.inbox.v2.login.AccountManagerSingleton

/** The settings screens' view of [SettingsDataStore], and the account they apply to. */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val settingsDataStore: SettingsDataStore,
    private val accountManagerSingleton: AccountManagerSingleton,
) : ViewModel() {

    /** The active account, read at each call. */
    val account: Account?
        get() = accountManagerSingleton.getActiveAccountOrNull()

    val isCalendarSyncOn: StateFlow<Boolean> = settingsDataStore.calendarSync
    val isContactSyncOn: StateFlow<Boolean> = settingsDataStore.contactSync
    val isPushNotifications: StateFlow<Boolean> = settingsDataStore.pushNotifications
    val isSilentMode: StateFlow<Boolean> = settingsDataStore.silentMode
    val language: StateFlow<String> = settingsDataStore.language
    val attachmentCode: StateFlow<Int> = settingsDataStore.attachmentCode
    val contactSyncSheetLastShown: StateFlow<Long> = settingsDataStore.contactSyncSheetLastShown

    fun saveCalendarSyncStatus(on: Boolean) = settingsDataStore.saveCalendarSync(on)

    fun saveContactSyncStatus(on: Boolean) = settingsDataStore.saveContactSync(on)

    /**
     * Makes the same store call as saveContactSyncStatus; both names write the contact sync flag.
     */
    fun setContactSyncOn(on: Boolean) = settingsDataStore.saveContactSync(on)

    fun savePushNotifications(on: Boolean) = settingsDataStore.savePushNotifications(on)

    fun saveSilentMode(on: Boolean) = settingsDataStore.saveSilentMode(on)

    fun saveLanguage(language: String) = settingsDataStore.saveLanguage(language)

    fun saveAttachmentCode(code: Int) = settingsDataStore.saveAttachmentCode(code)

    fun saveContactSyncSheetLastShown(time: Long) = settingsDataStore.saveContactSyncSheetLastShown(time)

    /**
     * Makes the same store call as saveContactSyncSheetLastShown.
     */
    fun setContactSyncSheetLastShown(time: Long) = settingsDataStore.saveContactSyncSheetLastShown(time)
}
