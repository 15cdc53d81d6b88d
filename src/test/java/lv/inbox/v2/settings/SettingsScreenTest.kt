/*
 * Walks the settings screen of the signed-in app end to end: opening it from the home drawer, then
 * each row's effect on SettingsViewModel, the platform sync settings, the locale and the server.
 * settings resolves the activity-scoped SettingsViewModel, the same instance the screen uses, so
 * it reflects what each tap saved. Rows below the fold are reached through clickRow, and
 * permission prompts are answered through answerPermissions, which needs a request to have been
 * made first. Sync tests expect a 600-second periodic sync registered for the active account, and
 * the import test installs a contacts provider before anything queries it.
 */
package lv.inbox.v2.settings

import android.Manifest
import android.accounts.Account
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.Locale
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import lv.inbox.mailapp.testing.MailAppRule
import lv.inbox.mailapp.testing.waitForTag
import lv.inbox.stub.accountState
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.account.formatSize
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.settings.ui.getCacheSize
import lv.inbox.v2.userdata.data.UserDataViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The settings screen from the start: opened from the drawer, each section's job. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class SettingsScreenTest {
    @get:Rule
    val app = MailAppRule(signInAs = "anna@mail.example")

    private val compose get() = app.compose
    private val activity get() = compose.activity
    /**
     * ViewModelProvider(activity) returns the instance already scoped to the activity, so reads
     * here see what the screen wrote.
     */
    private val settings get() = ViewModelProvider(activity)[SettingsViewModel::class.java]
    /**
     * Throws if no account is active, which MailAppRule's sign-in should prevent.
     */
    private val account: Account get() = AccountManagerSingleton.getActiveAccountOrNull()!!

    private fun openSettings() {
        waitForTag(compose, "home_screen")
        compose.onNodeWithTag("search_bar_menu").performClick()
        waitForTag(compose, "drawer_settings")
        compose.onNodeWithTag("drawer_settings").performClick()
        waitForTag(compose, "settings_screen")
    }

    /**
     * Waiting for idle after the click lets the saved state settle before the caller asserts on
     * it.
     */
    private fun click(tag: String) {
        waitForTag(compose, tag)
        compose.onNodeWithTag(tag).performClick()
        compose.waitForIdle()
    }

    /** Scrolls the settings list to the row, then taps it. */
    private fun clickRow(tag: String) {
        compose.onNodeWithTag("settings_list").performScrollToNode(hasTestTag(tag))
        click(tag)
    }

    /** Answers the activity's last permission request as the user would, granting or refusing all of it. */
    private fun answerPermissions(grant: Boolean) {
        // lastRequestedPermission holds the request code and names the activity last asked for.
        val request = shadowOf(activity).lastRequestedPermission
        // Granting on the application makes later permission checks pass; a refusal changes no
        // grants and only reports DENIED.
        if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result array matches the requested names one for one, each entry holding the same
        // answer.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        compose.waitForIdle()
    }

    @Test
    fun settingsOpenFromTheDrawerAndBackLeadsHome() {
        openSettings()
        click("settings_back")
        waitForTag(compose, "home_screen")
        // Polls until the settings screen has left the tree after going back.
        compose.waitUntilDoesNotExist(hasTestTag("settings_screen"), 10_000)
    }

    @Test
    fun pickedLanguageIsSavedAndTheAppFollowsIt() {
        openSettings()
        clickRow("settings_language")
        click("settings_language_lv")
        compose.waitUntil(10_000) { settings.language.value == "lv" }
        // The process default locale changes at once; the activity's configuration can follow
        // later, so that is polled.
        assertEquals("lv", Locale.getDefault().language)
        compose.waitUntil(10_000) { activity.resources.configuration.locales[0].language == "lv" }
    }

    @Test
    fun sendAttachmentModeIsSaved() {
        openSettings()
        clickRow("settings_send_attachment")
        click("settings_send_attachment_2")
        compose.waitUntil(10_000) { settings.attachmentCode.value == 2 }
        // The value text sits inside the merged row, so only the unmerged tree can reach it.
        compose.onNodeWithTag("settings_send_attachment_value", useUnmergedTree = true).assertTextEquals("As a link to cloud files")
    }

    @Test
    fun notificationSwitchesAreSavedWhereHomeReadsThem() {
        openSettings()
        // Each switch row flips on tap; push notifications start on.
        assertTrue(settings.isPushNotifications.value)
        clickRow("settings_push_notifications")
        assertFalse(settings.isPushNotifications.value)
        clickRow("settings_silent_mode")
        assertTrue(settings.isSilentMode.value)
    }

    @Test
    fun contactSyncAsksForPermissionThenTogglesThePeriodicSync() {
        openSettings()
        clickRow("settings_sync")
        // The first tap only asks for READ_CONTACTS and leaves sync off.
        click("settings_contact_sync")
        assertTrue(Manifest.permission.READ_CONTACTS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertFalse(settings.isContactSyncOn.value)
        answerPermissions(grant = true)

        // Once permission is granted, the same tap enables sync: a 600-second periodic sync plus
        // automatic syncing on the contacts authority.
        click("settings_contact_sync")
        assertTrue(settings.isContactSyncOn.value)
        val periodic = ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY)
        assertEquals(listOf(600L), periodic.map { it.period })
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY))

        // A third tap switches sync off and removes the periodic sync.
        click("settings_contact_sync")
        assertFalse(settings.isContactSyncOn.value)
        assertTrue(ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY).isEmpty())
    }

    @Test
    fun calendarSyncTurnsOnAndOffForAnAccountOutsideTheGate() {
        openSettings()
        clickRow("settings_sync")
        click("settings_calendar_sync")
        answerPermissions(grant = true)
        assertFalse(settings.isCalendarSyncOn.value)
        // The sheet stays open while permission is asked for.
        click("settings_calendar_sync")
        assertTrue(settings.isCalendarSyncOn.value)
        assertEquals(listOf(600L), ContentResolver.getPeriodicSyncs(account, "com.android.calendar").map { it.period })
        // The sync section is opened again before the last tap; turning calendar sync off must
        // also mark the account not syncable, which is 0.
        clickRow("settings_sync")
        click("settings_calendar_sync")
        assertFalse(settings.isCalendarSyncOn.value)
        assertEquals(0, ContentResolver.getIsSyncable(account, "com.android.calendar"))
    }

    @Test
    fun contactImportIsOfferedOnlyToMailPlusAccounts() {
        // Registers DeviceContacts under the contacts authority, so the import reads its single
        // row.
        Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)
        openSettings()
        clickRow("settings_sync")
        click("settings_contact_import")
        answerPermissions(grant = true)
        clickRow("settings_sync")
        click("settings_contact_import")
        waitForTag(compose, "contact_import_sheet")
        // Without Mail Plus the sheet offers no confirm button, only dismiss.
        compose.onNodeWithTag("contact_import_confirm").assertDoesNotExist()
        click("contact_import_dismiss")
        compose.waitUntilDoesNotExist(hasTestTag("contact_import_sheet"), 10_000)

        // The server now holds an active Mail Plus purchase for the account.
        app.server.accountState.transactions[account.name] = buildJsonObject {
            put("product", JsonPrimitive("mailplus"))
            put("status", JsonPrimitive("active"))
            // Valid until one day from now: 86,400,000 ms is 24 hours.
            put("validUntil", JsonPrimitive(System.currentTimeMillis() + 86_400_000L))
        }
        // Reloading the account's user data is how the app learns of the new purchase; runBlocking
        // waits for it before the next tap.
        runBlocking { ViewModelProvider(activity)[UserDataViewModel::class.java].getUserDataForAccount(activity, account) }
        clickRow("settings_sync")
        click("settings_contact_import")
        click("contact_import_confirm")
        // The upload finishes asynchronously, so the server's contact list is polled until it is
        // non-empty.
        compose.waitUntil(10_000) { app.server.accountState.contacts[account.name]?.isNotEmpty() == true }
        // The server must hold exactly the provider's one name and address pair.
        assertEquals(listOf("Liga Kalna" to "liga@example.org"), app.server.accountState.contacts[account.name]!!.toList())
    }

    @Test
    fun cacheSizeIsShown() {
        // A 3 MiB file makes the cache non-empty; the expected text comes from the same
        // getCacheSize and formatSize, so the row is checked against that computation, not a fixed
        // string.
        File(activity.cacheDir, "cached.bin").writeBytes(ByteArray(3 * 1024 * 1024))
        openSettings()
        compose.onNodeWithTag("settings_list").performScrollToNode(hasTestTag("settings_cache_size"))
        compose.onNodeWithTag("settings_cache_size_value", useUnmergedTree = true).assertTextEquals(formatSize(getCacheSize(activity)))
    }

    /** The phone's contacts: one person with an e-mail address. */
    class DeviceContacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query returns the same single row, whatever the uri or selection; the two values
         * fill the projection in order, so callers must ask for the name column before the
         * address, and a projection of other than two columns makes addRow throw.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply { addRow(arrayOf("Liga Kalna", "liga@example.org")) }
        override fun getType(uri: Uri): String? = null
        /**
         * Writes are ignored: insert returns null and delete and update report zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
