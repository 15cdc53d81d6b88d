/*
 * Media handler that forwards the URI and, once the callback returns, sets the shared picker flag
 * to false.
 */
package lv.inbox.v2.account

import android.net.Uri
import androidx.compose.runtime.MutableState

private class AccountSheetMediaSelected(
    private val onMediaSelected: (Uri) -> Unit,
    private val showMediaPicker: MutableState<Boolean>
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        onMediaSelected(uri)
        showMediaPicker.value = false
    }
}
