/*
 * Waits four seconds, then hides the custom message by clearing the shared state.
 */
package lv.inbox.v2.navigation

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideCustomMessageAfterDelay(showCustomMessage: MutableState<Boolean>) {
    delay(4_000)
    showCustomMessage.value = false
}
