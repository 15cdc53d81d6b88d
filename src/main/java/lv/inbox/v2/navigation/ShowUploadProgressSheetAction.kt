/*
 * Opens the upload progress sheet by setting the shared state that controls its visibility.
 */
package lv.inbox.v2.navigation

import androidx.compose.runtime.MutableState

internal class ShowUploadProgressSheetAction(
    private val showUploadProgressSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showUploadProgressSheet.value = true
    }
}
