/*
 * Invoking this callback sets the shared image-gallery-click state to true, every time.
 */
package lv.inbox.v2.compose.ui

import androidx.compose.runtime.MutableState

class GalleryClickFlag(
    private val onImageGalleryClick: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onImageGalleryClick.value = true
    }
}
