/*
 * Builds the sync bottom sheet content from shared state. invoke reads the calendar and contact
 * sync flags and passes them to SyncLayout, along with one action object for each button. Each
 * action receives the same State and MutableState holders, so a change made by one, such as hiding
 * the sheet or saving a status, is seen by the others and by the caller. Reading .value inside
 * invoke makes this composable recompose whenever either sync flag changes.
 */
package lv.inbox.v2.settings.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.Job
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.settings.SettingsViewModel

class OtherSectionSyncContent(
    private val isCalendarSyncIsOn: State<Boolean>,
    private val isContactSyncIsOn: State<Boolean>,
    private val permissionViewModel: PermissionViewModel,
    private val settingsViewModel: SettingsViewModel,
    private val showSyncingContactsSnack: () -> Job,
    private val isEuDomain: Boolean,
    private val isTrial: Boolean,
    private val context: Context,
    private val onShowCalendarSubscription: () -> Unit,
    private val showSyncBottomSheet: MutableState<Boolean>,
    private val resetDialogShow: MutableState<Boolean>,
    private val showContactImport: MutableState<Boolean>,
    private val contactGranted: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // These values are snapshots for this composition only. The actions keep the State objects
        // themselves and read the latest value when tapped.
        val isCalendarSync = isCalendarSyncIsOn.value
        val isContactSync = isContactSyncIsOn.value

        // Every action except onCloseClick is created anew on each recomposition, so each one
        // always holds the current constructor values.
        SyncLayout(
            isCalendarSyncEnabled = isCalendarSync,
            isContactsSyncEnabled = isContactSync,
            onContactSyncClick = OtherSectionContactSyncAction(
                permissionViewModel = permissionViewModel,
                settingsViewModel = settingsViewModel,
                isContactSyncIsOn = isContactSyncIsOn,
                showSyncingContactsSnack = showSyncingContactsSnack,
            ),
            onCalendarSyncClick = OtherSectionCalendarSyncAction(
                permissionViewModel = permissionViewModel,
                settingsViewModel = settingsViewModel,
                isCalendarSyncIsOn = isCalendarSyncIsOn,
                isEuDomain = isEuDomain,
                isTrial = isTrial,
                context = context,
                onShowCalendarSubscription = onShowCalendarSubscription,
                showSyncBottomSheet = showSyncBottomSheet,
            ),
            onSyncNowClick = OtherSectionSyncSettingsAction(settingsViewModel = settingsViewModel),
            onCloseClick = remember {
                // Only the close action is remembered, and without keys. It therefore keeps the
                // showSyncBottomSheet and resetDialogShow holders from the first composition, even
                // if later compositions pass different ones.
                OtherSectionSyncDismissAction(
                    showSyncBottomSheet = showSyncBottomSheet,
                    resetDialogShow = resetDialogShow,
                )
            },
            onContactImportClick = OtherSectionContactImportAction(
                showSyncBottomSheet = showSyncBottomSheet,
                permissionViewModel = permissionViewModel,
                showContactImport = showContactImport,
                contactGranted = contactGranted,
            ),
        )
    }
}
