/*
 * Offers the push settings from a long snackbar on the home route while push notifications are
 * off. The offer is limited to once a day by a check that also records the showing.
 */
package lv.inbox.v2.ui.components

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.res.stringResource
import lv.inbox.mailapp.R
import lv.inbox.v2.navigation.Screen

/**
 * True at most once a calendar day: the push-off hint is then due, and counted as shown.
 */
fun needToShowPushSnackBar(context: Context): Boolean {
    // The check and the mark happen in one call, so asking counts as showing.
    val shown = ShownOncePer(context, "push_hint_day")
    val today = dayStamp()
    if (!shown.isDue(today)) return false
    shown.markShown(today)
    return true
}

/**
 * The home screen's hints: when push notifications are off, a snackbar on the message list offers
 * the push settings ([openPushSettings]), as often as [needToShowPushSnackBar] allows.
 */
@Composable
fun HomeSnackbars(
    snackbarHostState: SnackbarHostState,
    context: Context,
    currentRoute: String,
    selectedFolderForSync: String,
    isMailPlusUser: Boolean,
    isEuDomain: Boolean,
    isPushNotifications: Boolean,
    isSilentMode: Boolean,
    needToShowPushSnackBar: (Context) -> Boolean,
    openPushSettings: () -> Unit,
) {
    val hint = stringResource(R.string.push_off_hint)
    val action = stringResource(R.string.push_off_hint_action)
    val onHome = currentRoute == Screen.HomeListScreen.route
    // Keyed on route and push state. Leaving home or turning push on cancels the effect, which
    // also dismisses a snackbar still on screen.
    LaunchedEffect(onHome, isPushNotifications) {
        // The day check comes last in the &&, so a day is spent only when the hint is actually
        // about to show.
        if (onHome && !isPushNotifications && needToShowPushSnackBar(context)) {
            val result = snackbarHostState.showSnackbar(hint, action, duration = SnackbarDuration.Long)
            if (result == SnackbarResult.ActionPerformed) {
                openPushSettings()
            }
        }
    }
}
