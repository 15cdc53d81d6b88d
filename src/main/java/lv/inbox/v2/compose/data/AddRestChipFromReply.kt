/*
 * Does the same as addChipFromReply for the rest model's EmailAddress type. The first
 * case-insensitive email match becomes the chip; otherwise a contact is built from the address.
 */
package lv.inbox.v2.compose.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import lv.inbox.mailapp.rest.model.Contact
import lv.inbox.mailapp.rest.model.EmailAddress

suspend fun CoroutineScope.addRestChipFromReply(address: EmailAddress, model: ComposeViewModel, emailType: EmailType) {
    // Calling async and then await at once runs the lookup on IO while this coroutine suspends
    // until it finishes.
    val list = async(Dispatchers.IO) { restChipSuggestions(model, address) }.await()
    val data = list.firstOrNull() { it.contact.email.equals(address.address, true) }
    model.addEmailChip(
        data ?: ContactChipData(
            contact = Contact(
                null,
                address.personal,
                address.address,
                ""
            )
        ),
        emailType
    )
}
