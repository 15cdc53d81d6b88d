/*
 * Exposes the Contact wrapped by a chip as a plain function value.
 */
package lv.inbox.v2.compose.data

import lv.inbox.mailapp.rest.model.Contact

internal object ChipContact : (ContactChipData) -> Contact {
    override fun invoke(data: ContactChipData) = data.contact
}
