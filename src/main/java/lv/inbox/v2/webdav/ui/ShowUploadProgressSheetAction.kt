/*
 * A zero-argument action that shows the upload progress sheet by setting its flag to true.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState

internal class ShowUploadProgressSheetAction(private val showUploadProgressSheet: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showUploadProgressSheet.value = true }
}
