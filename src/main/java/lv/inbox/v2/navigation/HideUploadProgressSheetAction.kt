package lv.inbox.v2.navigation

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class HideUploadProgressSheetAction(
    private val showUploadProgressSheetDelegate: MutableState<Boolean>,
) : Lambda<Unit>(0), () -> Unit {
    /**
     * Only clears the sheet flag. This action cancels no upload.
     */
    override fun invoke() {
        showUploadProgressSheetDelegate.value = false
    }
}
