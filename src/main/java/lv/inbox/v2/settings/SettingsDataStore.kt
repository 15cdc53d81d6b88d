/*
 * Persists the app's settings in one private SharedPreferences file and exposes each setting as a
 * StateFlow. Every flow is seeded from the file once, when the singleton is built. Each save
 * writes the file with apply and then sets the flow, so collectors see the new value at once while
 * the disk write finishes in the background. Values written to the file by other means do not
 * reach the flows, since the file is read only at construction.
 */
package lv.inbox.v2.settings

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The app's settings, kept in one SharedPreferences file. Each setting is a StateFlow that starts
 * from the stored value and follows every save.
 */
@Singleton
class SettingsDataStore @Inject constructor(@ApplicationContext context: Context) {
    /**
     * Declared before the flows because property initializers run in order, and bool and string
     * read prefs while building them.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    private fun bool(key: String, default: Boolean) = MutableStateFlow(prefs.getBoolean(key, default))
    /**
     * The fallback keeps the flow's type non-null should getString return null.
     */
    private fun string(key: String, default: String) = MutableStateFlow(prefs.getString(key, default) ?: default)

    private val _calendarSync = bool(KEY_CALENDAR_SYNC, false)
    private val _contactSync = bool(KEY_CONTACT_SYNC, false)
    private val _saveContactOnSend = bool(KEY_SAVE_CONTACT_ON_SEND, true)
    private val _pushNotifications = bool(KEY_PUSH_NOTIFICATIONS, true)
    private val _silentMode = bool(KEY_SILENT_MODE, false)
    private val _language = string(KEY_LANGUAGE, "")
    private val _webdavViewMode = string(KEY_WEBDAV_VIEW_MODE, "")
    /**
     * The attachment code is used as a position in the send-attachment mode names, so it starts at
     * 0, the first mode.
     */
    private val _attachmentCode = MutableStateFlow(prefs.getInt(KEY_ATTACHMENT_CODE, 0))
    /**
     * Stays 0 until a time is saved.
     */
    private val _contactSyncSheetLastShown = MutableStateFlow(prefs.getLong(KEY_CONTACT_SYNC_SHEET_LAST_SHOWN, 0L))

    val calendarSync: StateFlow<Boolean> = _calendarSync.asStateFlow()
    val contactSync: StateFlow<Boolean> = _contactSync.asStateFlow()
    val saveContactOnSend: StateFlow<Boolean> = _saveContactOnSend.asStateFlow()
    val pushNotifications: StateFlow<Boolean> = _pushNotifications.asStateFlow()
    val silentMode: StateFlow<Boolean> = _silentMode.asStateFlow()
    val language: StateFlow<String> = _language.asStateFlow()
    val webdavViewMode: StateFlow<String> = _webdavViewMode.asStateFlow()
    val attachmentCode: StateFlow<Int> = _attachmentCode.asStateFlow()
    val contactSyncSheetLastShown: StateFlow<Long> = _contactSyncSheetLastShown.asStateFlow()

    fun saveCalendarSync(on: Boolean) = putBoolean(KEY_CALENDAR_SYNC, on, _calendarSync)
    fun saveContactSync(on: Boolean) = putBoolean(KEY_CONTACT_SYNC, on, _contactSync)
    fun savePushNotifications(on: Boolean) = putBoolean(KEY_PUSH_NOTIFICATIONS, on, _pushNotifications)
    fun saveSilentMode(on: Boolean) = putBoolean(KEY_SILENT_MODE, on, _silentMode)
    fun saveLanguage(language: String) = putString(KEY_LANGUAGE, language, _language)
    fun saveAttachmentCode(code: Int) {
        prefs.edit().putInt(KEY_ATTACHMENT_CODE, code).apply()
        _attachmentCode.value = code
    }
    fun saveContactSyncSheetLastShown(time: Long) {
        prefs.edit().putLong(KEY_CONTACT_SYNC_SHEET_LAST_SHOWN, time).apply()
        _contactSyncSheetLastShown.value = time
    }
    suspend fun saveWebdavViewMode(mode: String) = putString(KEY_WEBDAV_VIEW_MODE, mode, _webdavViewMode)

    /**
     * MutableStateFlow drops a value equal to its current one, so saving an unchanged setting
     * writes the file again but notifies no collector.
     */
    private fun putBoolean(key: String, value: Boolean, flow: MutableStateFlow<Boolean>) {
        prefs.edit().putBoolean(key, value).apply()
        flow.value = value
    }

    private fun putString(key: String, value: String, flow: MutableStateFlow<String>) {
        prefs.edit().putString(key, value).apply()
        flow.value = value
    }

    private companion object {
        const val KEY_CALENDAR_SYNC = "calendar_sync"
        const val KEY_CONTACT_SYNC = "contact_sync"
        const val KEY_SAVE_CONTACT_ON_SEND = "save_contact_on_send"
        const val KEY_PUSH_NOTIFICATIONS = "push_notifications"
        const val KEY_SILENT_MODE = "silent_mode"
        const val KEY_LANGUAGE = "language"
        const val KEY_WEBDAV_VIEW_MODE = "webdav_view_mode"
        const val KEY_ATTACHMENT_CODE = "attachment_code"
        const val KEY_CONTACT_SYNC_SHEET_LAST_SHOWN = "contact_sync_sheet_last_shown"
    }
}
