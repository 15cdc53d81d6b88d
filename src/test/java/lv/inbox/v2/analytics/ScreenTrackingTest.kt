/*
 * Checks that the screen trackers log one view per navigation destination, for both analytics
 * sinks. A bare compose rule hosts a NavHost with four routes and the two trackers, all on one
 * controller. The test then navigates three times from the start destination and compares what
 * each sink recorded.
 */
package lv.inbox.v2.analytics

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.gemius.sdk.audience.BaseEvent
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenTrackingTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun eachRouteIsRecordedAsAScreenView() {
        val analytics = FirebaseAnalytics.getInstance(ApplicationProvider.getApplicationContext())
        // Both event lists are reached through a shared instance or statically, so they are
        // cleared to keep other tests' events out.
        analytics.loggedEvents.clear()
        BaseEvent.sentEvents.clear()
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            // Both trackers observe the same controller that the NavHost uses.
            TrackScreenViews(nav)
            TrackGemiusScreenViews(nav)
            NavHost(nav, startDestination = "EnvelopeListScreen") {
                composable("EnvelopeListScreen") {}
                composable("NewsScreen") {}
                composable("message_view?message={message}") {}
                composable("compose_message?message={message}") {}
            }
        }
        for (route in listOf("NewsScreen", "message_view?message=x", "compose_message?message=y")) {
            // Each navigate runs in its own idle pass, so every destination becomes current in
            // turn.
            compose.runOnIdle { nav.navigate(route) }
        }
        compose.waitForIdle()

        // Each logged entry pairs an event name with its bundle; only screen_view entries count.
        // The start destination is counted too.
        val views = analytics.loggedEvents.filter { it.first == "screen_view" }.map { it.second!! }
        assertEquals(
            listOf("EnvelopeListScreen", "NewsScreen", "message_view?message={message}", "compose_message?message={message}"),
            views.map { it.getString("screen_name") }
        )
        assertEquals(
            listOf("HomeListScreen", "NewsScreen", "MessageViewScreen", "ComposeMessageScreen"),
            views.map { it.getString("screen_class") }
        )
        // Gemius reports the tracked screens only: the message view is not one of them.
        assertEquals(listOf("Main", "News", "Compose"), BaseEvent.sentEvents.map { it.extraParameters["screen"] })
    }
}
