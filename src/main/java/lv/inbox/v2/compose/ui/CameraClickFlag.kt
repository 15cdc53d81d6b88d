/*
 * Invoking this callback sets the shared camera-click state to true, every time.
 */
package lv.inbox.v2.compose.ui

import androidx.compose.runtime.MutableState

class CameraClickFlag(
    private val onCameraClick: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onCameraClick.value = true
    }
}
