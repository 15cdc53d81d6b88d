/*
 * Hides the camera by setting the shared visibility flag to false when invoked.
 */
package lv.inbox.v2.navigation

import androidx.compose.runtime.MutableState

internal class CloseCamera(
    private val showCamera: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCamera.value = false
    }
}
