/*
 * Media handler that passes the chosen URI unchanged to the wrapped callback.
 */
package lv.inbox.v2.account

import android.net.Uri

internal class AccountSheetMediaOnly(
    private val onMediaSelected: (Uri) -> Unit
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        onMediaSelected(uri)
    }
}
