/*
 * Holds one recipient chip: its contact, a random default id, a load state, optional image URIs
 * and a letter-tile placeholder, plus the address and validity derived from the contact's email.
 */
package lv.inbox.v2.compose.data

import android.graphics.drawable.Drawable
import android.net.Uri

import java.util.UUID

import lv.inbox.android.avatar.LetterTileProvider
import lv.inbox.mailapp.rest.model.Contact

/**
 * The placeholder tile takes the contact name, or the email when the name is null or empty. Each
 * instance built without an id gets a fresh UUID.
 */
data class ContactChipData(
    val id: String = UUID.randomUUID().toString(),
    val contact: Contact,
    val uri: Uri? = null,
    val state: ContactChipState = ContactChipState.Ready,
    val photoUri: Uri? = null,
    val avatarBackground: Uri? = null,
    val placeholder: Drawable = LetterTileProvider().getLetterTile(
        (contact.name.takeIf { !it.isNullOrEmpty() } ?: contact.email)!!,
        (contact.name.takeIf { !it.isNullOrEmpty() } ?: contact.email)!!
    )
) {
    val emailAddress: String get() = contact.email

    /** An address that doesn't parse is kept as a chip but shown as invalid. */
    val isNotValid: Boolean get() = !android.util.Patterns.EMAIL_ADDRESS.matcher(contact.email.trim()).matches()
}
