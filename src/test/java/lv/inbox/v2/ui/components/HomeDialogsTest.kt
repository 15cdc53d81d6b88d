/*
 * Checks the home screen's show-once dialogs and push hint under Robolectric by composing each one
 * inside key(round). Bumping round through again() throws away the composition and everything it
 * remembered, so the next round acts like a fresh visit, and only what the components keep outside
 * the composition carries over. Each test dismisses what it shows, enters again to see it stay
 * hidden, then changes the kept condition (the app version, the last-shown day or the push
 * setting) and checks whether it comes back.
 */
package lv.inbox.v2.ui.components

import android.content.Context
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import lv.inbox.v2.changelog.ChangeLogDialogOncePerVersion
import lv.inbox.v2.navigation.Screen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeDialogsTest {
    @get:Rule
    val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Shows [content] afresh each time [round] changes, as when the home screen is entered again. */
    private var round by mutableIntStateOf(0)

    /**
     * key(round) makes Compose treat each value of round as a new group, so a change disposes the
     * old content and composes it again from scratch. createComposeRule allows setContent only
     * once per test, which is why rounds are used instead of repeated setContent calls.
     */
    private fun setRounds(content: @androidx.compose.runtime.Composable () -> Unit) =
        compose.setContent { key(round) { content() } }

    private fun again() {
        // The increment runs on the UI thread once Compose is idle, and waitForIdle then lets the
        // new round compose before the next assertion looks for nodes.
        compose.runOnIdle { round++ }
        compose.waitForIdle()
    }

    @Test
    fun changeLogShowsOncePerAppVersion() {
        setRounds { ChangeLogDialogOncePerVersion(LocalContext.current) }
        // performClick fails when the node is missing, so this line also proves that the dialog
        // showed on the first round.
        compose.onNodeWithTag("changelog_ok").performClick()
        compose.onNodeWithTag("changelog_dialog").assertDoesNotExist()

        again()
        compose.onNodeWithTag("changelog_dialog").assertDoesNotExist()

        // An update to a new version shows it once more.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "99.0"
        // getInternalMutablePackageInfo edits the PackageInfo that Robolectric's package manager
        // returns for this app, so the next round reads versionName 99.0 instead of the version
        // already seen.
        again()
        compose.onNodeWithTag("changelog_dialog").assertExists()
    }

    @Test
    fun betaFeedbackShowsOncePerDay() {
        setRounds { BetaFeedbackDialogOncePerDay() }
        // The click proves that the dialog appeared on the first round and dismisses it, and the
        // same-day round below must remember that it was shown.
        compose.onNodeWithTag("beta_feedback_ok").performClick()

        again()
        compose.onNodeWithTag("beta_feedback_dialog").assertDoesNotExist()

        // Next day: it was last shown yesterday.
        ShownOncePer(context, "beta_feedback_day").markShown(dayStamp(System.currentTimeMillis() - 86_400_000L))
        // 86_400_000 ms is 24 hours, so markShown stores yesterday's dayStamp under
        // beta_feedback_day, and this round finds the dialog not yet shown today.
        again()
        compose.onNodeWithTag("beta_feedback_dialog").assertExists()
    }

    @Test
    fun pushOffHintShowsOnHomeOncePerDayAndOpensPushSettings() {
        // pushOn is Compose state, so setting it to false recomposes HomeSnackbars with push off
        // inside the same round, without a new key.
        var pushOn by androidx.compose.runtime.mutableStateOf(true)
        var settingsOpened = 0
        setRounds {
            val host = remember { SnackbarHostState() }
            // The route, folder and flags stay fixed so that pushOn is the only input that changes
            // between steps. needToShowPushSnackBar is passed as the real function, so its
            // once-per-day record is exercised too.
            HomeSnackbars(
                snackbarHostState = host,
                context = LocalContext.current,
                currentRoute = Screen.HomeListScreen.route,
                selectedFolderForSync = "INBOX",
                isMailPlusUser = false,
                isEuDomain = false,
                isPushNotifications = pushOn,
                isSilentMode = false,
                needToShowPushSnackBar = ::needToShowPushSnackBar,
                openPushSettings = { settingsOpened++ },
            )
            // The host has to be composed for the snackbar held in the state to produce nodes that
            // the test can find.
            SnackbarHost(host)
        }
        // Push on: no hint.
        compose.onNodeWithText("Push notifications are off").assertDoesNotExist()

        compose.runOnIdle { pushOn = false }
        // The action is found by its label, so the click also proves that the hint appeared once
        // push was turned off.
        compose.onNodeWithText("Turn on").performClick()
        // The count is read inside runOnIdle so that the click's callback has run first.
        compose.runOnIdle { assertEquals(1, settingsOpened) }

        // Same day, home entered again: no second hint.
        again()
        compose.onNodeWithText("Push notifications are off").assertDoesNotExist()
    }
}
