/*
 * Menu action that closes the menu by clearing the expanded flag and then passes the stored email
 * address to the search callback.
 */
package lv.inbox.v2.message.ui

import androidx.compose.runtime.MutableState
import lv.inbox.v2.messagelist.model.EmailAddress

internal class EmailAddressSearchAction(
    private val onSearch: (EmailAddress) -> Unit,
    private val emailAddress: EmailAddress,
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        this.expanded.value = false
        this.onSearch(this.emailAddress)
    }
}
