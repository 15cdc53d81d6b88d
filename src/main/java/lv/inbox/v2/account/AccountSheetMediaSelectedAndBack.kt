/*
 * Media handler that forwards the chosen URI first and then runs the back action.
 */
package lv.inbox.v2.account

import android.net.Uri

internal class AccountSheetMediaSelectedAndBack(
    private val onMediaSelected: (Uri) -> Unit,
    private val onBackClick: () -> Unit
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        onMediaSelected(uri)
        onBackClick()
    }
}
