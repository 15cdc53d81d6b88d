/*
 * Copies an email address from a menu. It closes the menu first, puts the address on the system
 * clipboard as plain text labelled email, and then shows a short Copied toast.
 */
package lv.inbox.v2.message.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import lv.inbox.v2.messagelist.model.EmailAddress

internal class EmailAddressCopyAction(
    private val context: Context,
    private val emailAddress: EmailAddress,
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        this.expanded.value = false
        val clipboard = this.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("email", this.emailAddress.address))
        Toast.makeText(this.context, "Copied", Toast.LENGTH_SHORT).show()
    }
}
