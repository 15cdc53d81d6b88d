/*
 * Looks up contacts by the recipient's address string through the view model.
 */
package lv.inbox.v2.compose.data

import lv.inbox.v2.messagelist.model.EmailAddress

suspend fun chipSuggestions(model: ComposeViewModel, address: EmailAddress) =
    model.findContacts(address.address)
