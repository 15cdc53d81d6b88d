/*
 * Checks Play in-app updates when the composable first appears and again each time
 * showFlexibleUpdate changes. A finished download is offered for install in a snackbar. Otherwise,
 * when allowed, a flexible update starts.
 */
package lv.inbox.v2.ui.components

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateType
import com.google.android.play.core.appupdate.InstallStatus
import com.google.android.play.core.appupdate.UpdateAvailability
import lv.inbox.mailapp.R

/**
 * Asks the store for an app update: a flexible update that is available starts downloading
 * (when [showFlexibleUpdate]), and one already downloaded is offered for a restart in a snackbar.
 */
@Composable
fun InAppUpdateHandler(snackbarHostState: SnackbarHostState, showFlexibleUpdate: Boolean) {
    val context = LocalContext.current
    // Both strings are read here because stringResource is composable and cannot be called inside
    // the effect's coroutine.
    val downloaded = stringResource(R.string.update_downloaded)
    val restart = stringResource(R.string.update_restart)
    LaunchedEffect(showFlexibleUpdate) {
        val manager = AppUpdateManagerFactory.create(context)
        // Any failure of the info request ends the effect silently, and nothing is shown.
        val info = runCatching { manager.requestAppUpdateInfo() }.getOrNull() ?: return@LaunchedEffect
        // The downloaded case is checked before the flag, so an update downloaded earlier is
        // offered even when showFlexibleUpdate is false.
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            // showSnackbar suspends until the action is pressed or the snackbar is dismissed. Only
            // the action installs, through completeUpdate, which restarts the app.
            val result = snackbarHostState.showSnackbar(downloaded, restart, duration = SnackbarDuration.Indefinite)
            if (result == SnackbarResult.ActionPerformed) manager.completeUpdate()
        } else if (showFlexibleUpdate &&
            info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
            info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
        ) {
            manager.startUpdate(info, AppUpdateType.FLEXIBLE)
        }
    }
}
