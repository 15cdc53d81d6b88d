// Stand-in for the Gemius Audience SDK (com.gemius.sdk.audience): an event is recorded in memory
// (sentEvents) instead of being sent to a hit collector.
package com.gemius.sdk.audience

import android.content.Context

abstract class BaseEvent(val context: Context) {
    enum class EventType { FULL_PAGEVIEW }

    var eventType: EventType? = null
    val extraParameters = LinkedHashMap<String, String>()
    var scriptIdentifier: String? = null
        private set

    fun addExtraParameter(key: String, value: String) {
        extraParameters[key] = value
    }

    /** Records the event with the script identifier configured at this moment; sends nothing. */
    fun sendEvent() {
        scriptIdentifier = AudienceConfig.getSingleton().scriptIdentifier
        synchronized(sentEvents) { sentEvents.add(this) }
    }

    companion object {
        @JvmStatic
        val sentEvents: MutableList<BaseEvent> = ArrayList()
    }
}
