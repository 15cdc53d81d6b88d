/*
 * Invoking this callback sets the shared voice-recording-click state to true, every time.
 */
package lv.inbox.v2.compose.ui

import androidx.compose.runtime.MutableState

class VoiceRecordingClickFlag(
    private val onVoiceRecordingClick: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onVoiceRecordingClick.value = true
    }
}
