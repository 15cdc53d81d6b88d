/*
 * Builds the settings screen and wires its state. It gathers the view models, snackbar host,
 * locale state and subscription-dialog flag, and passes them with callbacks into settingsSections,
 * which fills the list. Whether the account has an EU domain and whether it is a trial are worked
 * out from the active account on every composition. The subscription dialog sits beside the
 * scaffold and appears while its flag is true; confirming it clears the flag and reloads the user
 * data.
 */
package lv.inbox.v2.settings.ui

import android.accounts.AccountManager
import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import java.util.Locale
import lv.inbox.mailapp.R
import lv.inbox.mailapp.theme.JetPackComposeTheme
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.settings.SettingsViewModel
import lv.inbox.v2.subscription.PurchaseViewModel
import lv.inbox.v2.subscription.SubscriptionDialog
import lv.inbox.v2.userdata.data.UserDataViewModel
import lv.inbox.v2.userdata.data.isEuDomain
import lv.inbox.v2.userdata.data.isTrialAccount

/** Route of the settings screen, opened from the drawer. */
const val GENERAL_SETTING_ROUTE = "general_setting"

/** The settings screen: the four sections of [settingsSections] under a bar with the back button. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GeneralSettingsScreen(
    themeMode: String,
    onSettingsCloseClick: () -> Unit,
) {
    val context = LocalContext.current
    // The cast throws if the activity is not a ComponentActivity. findActivity itself throws when
    // it reaches a context that is neither an Activity nor a ContextWrapper.
    val activity = context.findActivity() as ComponentActivity
    // With no owner argument this view model is scoped to the current ViewModelStoreOwner, unlike
    // the activity-scoped permission view model below.
    val settingsViewModel: SettingsViewModel = hiltViewModel()
    // The activity's own instance: MainActivity asks the system for what it requests.
    val permissionViewModel: PermissionViewModel = hiltViewModel(activity)
    val userDataViewModel: UserDataViewModel = hiltViewModel()
    val snackbarHostState = remember { SnackbarHostState() }
    // Starts from the JVM default locale and is passed to settingsSections as state it can read
    // and change.
    val localAppLocale = remember { mutableStateOf(Locale.getDefault()) }
    val showCalendarSubscriptionDialog = remember { mutableStateOf(false) }
    val account = settingsViewModel.account
    val isEuDomain = isEuDomain(account)
    // Read again from the account manager on every composition, so a change shows the next time
    // the screen recomposes.
    val isTrial = isTrialAccount(AccountManager.get(context), account)

    JetPackComposeTheme(themeMode) {
        Scaffold(
            modifier = Modifier.testTag("settings_screen"),
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.settings_title)) },
                    navigationIcon = { SettingsBackButton(onSettingsCloseClick) },
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { padding ->
            LazyColumn(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .graphicsLayer(OffscreenLayer)
                    .testTag("settings_list"),
            ) {
                settingsSections(
                    settingsViewModel = settingsViewModel,
                    permissionViewModel = permissionViewModel,
                    themeMode = themeMode,
                    onToneClick = {
                        runCatching {
                            context.startActivity(
                                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            )
                        }
                    },
                    localAppLocale = localAppLocale,
                    isEuDomain = isEuDomain,
                    isTrial = isTrial,
                    snackbarHostState = snackbarHostState,
                    showCalendarSubscriptionDialog = showCalendarSubscriptionDialog,
                )
            }
        }

        // PurchaseViewModel is only requested while the dialog is shown.
        if (showCalendarSubscriptionDialog.value) {
            val purchaseViewModel: PurchaseViewModel = hiltViewModel()
            SubscriptionDialog(
                purchaseViewModel = purchaseViewModel,
                onConfirm = {
                    showCalendarSubscriptionDialog.value = false
                    userDataViewModel.getUserDataFromLogin(context)
                },
            )
        }
    }
}
