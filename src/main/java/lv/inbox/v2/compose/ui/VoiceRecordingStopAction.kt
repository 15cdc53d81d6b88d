/*
 * Callable action that clears the voice recording flag, closing the recorder.
 */
package lv.inbox.v2.compose.ui

import androidx.compose.runtime.MutableState

class VoiceRecordingStopAction(private val onVoiceRecordingClick: MutableState<Boolean>) :
    () -> Unit {
    override operator fun invoke() {
        onVoiceRecordingClick.value = false
    }
}
