/*
 * Handles a tap on the calendar sync toggle as a no-argument function. Without calendar permission
 * it requests READ_CALENDAR and WRITE_CALENDAR and stores sync as off. With permission it either
 * turns sync off, sends EU-domain trial users to a subscription offer, or turns sync on, and then
 * hides the sync bottom sheet. Switching sync on or off updates both the status saved in
 * SettingsViewModel and the ContentResolver sync settings for the account under the
 * com.android.calendar authority.
 */
package lv.inbox.v2.settings.ui

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncService
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.settings.SettingsViewModel

class OtherSectionCalendarSyncAction(
    private val permissionViewModel: PermissionViewModel,
    private val settingsViewModel: SettingsViewModel,
    private val isCalendarSyncIsOn: State<Boolean>,
    private val isEuDomain: Boolean,
    private val isTrial: Boolean,
    private val context: Context,
    private val onShowCalendarSubscription: () -> Unit,
    private val showSyncBottomSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Permission is read at tap time. This branch never enables sync, so after the permission
        // is granted the user has to tap again.
        if (!permissionViewModel.calendarPermissionGranted.value) {
            permissionViewModel.requestPermission(
                listOf(
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR,
                ),
            )
            // Storing off here ensures that a saved on status cannot remain while permission is
            // missing.
            settingsViewModel.saveCalendarSyncStatus(false)
        } else {
            // Turning off clears the saved status, removes the periodic sync, disables automatic
            // sync and finally marks the account not syncable with 0.
            if (isCalendarSyncIsOn.value) {
                settingsViewModel.saveCalendarSyncStatus(false)
                // removePeriodicSync only matches a registration with the same account, authority
                // and extras, so this bundle must carry the same CHANGE_SYNC extra that
                // addPeriodicSync uses below, or the periodic sync stays registered.
                val bundle = Bundle().apply {
                    putBoolean(CalendarSyncService.CHANGE_SYNC, true)
                }
                ContentResolver.removePeriodicSync(
                    settingsViewModel.account,
                    "com.android.calendar",
                    bundle,
                )
                ContentResolver.setSyncAutomatically(
                    settingsViewModel.account,
                    "com.android.calendar",
                    false,
                )
                ContentResolver.setIsSyncable(
                    settingsViewModel.account,
                    "com.android.calendar",
                    0,
                )
            } else if (isEuDomain && isTrial) {
                // Only the EU-domain trial case reaches this point. When Play services report
                // SUCCESS, the in-app subscription callback is used; otherwise the subscription
                // page is opened through an ACTION_VIEW intent.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                    onShowCalendarSubscription()
                } else {
                    try {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://billing.provider.example/premium/mail"),
                        )
                        // Starting an activity from a context that is not an Activity requires
                        // FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
                        if (context !is Activity) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        Log.e("GeneralSettings", "Failed to open subscription URL", e)
                    }
                }
            } else {
                // Turning on saves the status, marks the account syncable with 1, enables
                // automatic sync and registers a periodic sync with a poll frequency of 600
                // seconds, which is every 10 minutes.
                settingsViewModel.saveCalendarSyncStatus(true)
                val bundle = Bundle().apply {
                    putBoolean(CalendarSyncService.CHANGE_SYNC, true)
                }
                ContentResolver.setIsSyncable(
                    settingsViewModel.account,
                    "com.android.calendar",
                    1,
                )
                ContentResolver.setSyncAutomatically(
                    settingsViewModel.account,
                    "com.android.calendar",
                    true,
                )
                ContentResolver.addPeriodicSync(
                    settingsViewModel.account,
                    "com.android.calendar",
                    bundle,
                    600,
                )
            }
            // This runs after all three granted branches, including the subscription path, but
            // never after a permission request.
            showSyncBottomSheet.value = false
        }
    }
}
