// Stand-in for the Gemius Audience SDK (com.gemius.sdk.audience): see BaseEvent.
package com.gemius.sdk.audience

import android.content.Context

class AudienceEvent(context: Context) : BaseEvent(context)
