/*
 * Adds one reply recipient as a chip of the given type, using a matching contact from
 * chipSuggestions when one exists and otherwise a contact built from the address and display name
 * alone.
 */
package lv.inbox.v2.compose.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import lv.inbox.mailapp.rest.model.Contact
import lv.inbox.v2.messagelist.model.EmailAddress

suspend fun CoroutineScope.addChipFromReply(address: EmailAddress, model: ComposeViewModel, emailType: EmailType) {
    val list = async(Dispatchers.IO) { chipSuggestions(model, address) }.await()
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
