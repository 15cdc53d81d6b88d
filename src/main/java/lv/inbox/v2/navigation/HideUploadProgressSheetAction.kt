/*
 * A callback that closes the upload progress sheet by clearing its shown flag.
 */
package lv.inbox.v2.navigation

import androidx.compose.runtime.MutableState

internal class HideUploadProgressSheetAction(
    private val showUploadProgressSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showUploadProgressSheet.value = false
    }
}
