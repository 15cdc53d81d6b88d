/*
 * Records opening the voice recorder as a screen-view analytics event with a fixed screen name and
 * class. It then gives haptic feedback through this context's vibrator.
 */
package lv.inbox.v2.compose.ui

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import lv.inbox.v2.compose.data.vibrator

internal fun Context.logVoiceRecorderOpen() {
    Firebase.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundleOf(
        FirebaseAnalytics.Param.SCREEN_NAME to "VoiceRecorderOpenScreen",
        FirebaseAnalytics.Param.SCREEN_CLASS to "VoiceRecorderOpenScreen"
    ))
    vibrate(vibrator(this))
}
