/*
 * A process-wide event stream: post never suspends, a slow collector gets up to 16 unread events
 * buffered before the oldest is dropped, and events posted while nobody collects are lost.
 */
package lv.inbox.v2.network

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** App-wide bus of [AuthEvent]s: the HttpClient posts, NavigationMain collects. */
@Singleton
class AuthBus @Inject constructor() {
    private val _events = MutableSharedFlow<AuthEvent>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: SharedFlow<AuthEvent> = _events.asSharedFlow()

    fun post(event: AuthEvent) {
        _events.tryEmit(event)
    }
}
