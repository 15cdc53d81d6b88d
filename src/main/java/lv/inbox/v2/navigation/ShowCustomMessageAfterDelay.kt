/*
 * Waits one second, then shows the custom message by setting the shared state.
 */
package lv.inbox.v2.navigation

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun showCustomMessageAfterDelay(showCustomMessage: MutableState<Boolean>) {
    delay(1_000)
    showCustomMessage.value = true
}
