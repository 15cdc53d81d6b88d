/*
 * Shows the camera by setting the shared visibility flag to true.
 */
package lv.inbox.v2.navigation

import androidx.compose.runtime.MutableState

private class OpenCamera(
    private val showCamera: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCamera.value = true
    }
}
