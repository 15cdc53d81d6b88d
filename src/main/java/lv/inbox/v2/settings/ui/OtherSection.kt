/*
 * Builds the Other settings group and the two modal sheets it can open, all driven by Boolean
 * flags held in remembered state. Tapping the sync row raises showSyncBottomSheet. The sync
 * sheet's content receives the sync flags, the dialog flag and showContactImport, and dismissing
 * that sheet clears both the sheet and dialog flags. While showContactImport is true, a second
 * sheet hosts the contact import, whose actions share this composition's coroutine scope and sheet
 * state. The cache size row shows whatever the cache-size action writes into cacheSize.
 */
package lv.inbox.v2.settings.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import java.util.Locale
import kotlinx.coroutines.launch
import lv.inbox.mailapp.R
import lv.inbox.mailapp.theme.JetPackComposeTheme
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.settings.SettingsViewModel
import lv.inbox.v2.welcome.data.WelcomeScreenViewModel

/** Contact and calendar sync (in the sync sheet), contact import and the cache size. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun OtherSection(
    settingsViewModel: SettingsViewModel,
    permissionViewModel: PermissionViewModel,
    themeMode: String,
    currentLocale: Locale,
    isEuDomain: Boolean,
    isTrial: Boolean,
    snackbarHostState: SnackbarHostState,
    onShowCalendarSubscriptionDialog: () -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The State objects, not their values, are handed to the sync content, so it reads the latest
    // value at the moment it runs.
    val isCalendarSyncIsOn = settingsViewModel.isCalendarSyncOn.collectAsState()
    val isContactSyncIsOn = settingsViewModel.isContactSyncOn.collectAsState()
    val contactGranted = permissionViewModel.contactPermissionGranted.collectAsState()
    // These use plain remember, so the flags start again at false when the composition is rebuilt,
    // for example after the activity is recreated.
    val showSyncBottomSheet = remember { mutableStateOf(false) }
    val resetDialogShow = remember { mutableStateOf(false) }
    val showContactImport = remember { mutableStateOf(false) }
    // skipPartiallyExpanded makes the import sheet open straight to full height, and hide() then
    // animates it fully off screen.
    val contactImportSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val cacheSize = remember { mutableStateOf("") }
    // This is read during composition because stringResource is composable and can't be called
    // inside the coroutine that shows the snackbar.
    val syncingContacts = stringResource(R.string.settings_syncing_contacts)

    // Runs once when the section enters composition. The row below builds a new action of the same
    // kind, so each tap repeats the same work on the same cacheSize state.
    LaunchedEffect(Unit) { OtherSectionCacheSizeAction(context, cacheSize)() }

    Column {
        SettingsSectionTitle(stringResource(R.string.settings_other))
        SettingsRow(stringResource(R.string.settings_sync), null, "settings_sync") {
            showSyncBottomSheet.value = true
        }
        SettingsRow(
            label = stringResource(R.string.settings_cache_size),
            value = cacheSize.value,
            tag = "settings_cache_size",
            onClick = OtherSectionCacheSizeAction(context, cacheSize),
        )
    }

    if (showSyncBottomSheet.value) {
        ModalBottomSheet(
            onDismissRequest = OtherSectionSyncDismissAction(showSyncBottomSheet, resetDialogShow),
        ) {
            JetPackComposeTheme(themeMode) {
                OtherSectionSyncContent(
                    isCalendarSyncIsOn = isCalendarSyncIsOn,
                    isContactSyncIsOn = isContactSyncIsOn,
                    permissionViewModel = permissionViewModel,
                    settingsViewModel = settingsViewModel,
                    showSyncingContactsSnack = {
                        coroutineScope.launch { snackbarHostState.showSnackbar(syncingContacts) }
                    },
                    isEuDomain = isEuDomain,
                    isTrial = isTrial,
                    context = context,
                    onShowCalendarSubscription = onShowCalendarSubscriptionDialog,
                    showSyncBottomSheet = showSyncBottomSheet,
                    resetDialogShow = resetDialogShow,
                    showContactImport = showContactImport,
                    contactGranted = contactGranted,
                )()
            }
        }
    }

    if (showContactImport.value) {
        // Requested only inside this branch, so the view model is looked up only once the import
        // sheet is shown.
        val welcomeScreenViewModel: WelcomeScreenViewModel = hiltViewModel()
        ModalBottomSheet(
            onDismissRequest = { showContactImport.value = false },
            sheetState = contactImportSheetState,
        ) {
            JetPackComposeTheme(themeMode) {
                OtherSectionContactImportContent(
                    welcomeScreenViewModel = welcomeScreenViewModel,
                    settingsViewModel = settingsViewModel,
                    coroutineScope = coroutineScope,
                    contactImportSheetState = contactImportSheetState,
                    showContactImport = showContactImport,
                )()
            }
        }
    }
}
