/*
 * Same contact lookup as chipSuggestions, taking the rest model's EmailAddress instead.
 */
package lv.inbox.v2.compose.data

import lv.inbox.mailapp.rest.model.EmailAddress

suspend fun restChipSuggestions(model: ComposeViewModel, address: EmailAddress) =
    model.findContacts(address.address)
