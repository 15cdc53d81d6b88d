/*
 * Sends one full page-view event per call to the Gemius audience SDK, tagged with the given screen
 * parameter. Before each send it writes the resource's script identifier into the SDK's shared
 * configuration.
 */
package lv.inbox.v2

import android.content.Context
import com.gemius.sdk.audience.AudienceConfig
import com.gemius.sdk.audience.AudienceEvent
import com.gemius.sdk.audience.BaseEvent
import lv.inbox.mailapp.R

/** Reports a page view of [screen] (a Gemius screen descriptor) to the audience measurement. */
fun SetGemius(context: Context, screen: String) {
    val key = context.getString(R.string.gemiusCode)
    // Without a script identifier there is nothing to report to.
    if (key.isEmpty()) return
    AudienceConfig.getSingleton().scriptIdentifier = key
    AudienceEvent(context).apply {
        eventType = BaseEvent.EventType.FULL_PAGEVIEW
        addExtraParameter("screen", screen)
    }.sendEvent()
}
