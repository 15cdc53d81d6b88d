package lv.inbox.v2.compose.data

import android.graphics.drawable.Drawable
import android.net.Uri

import java.util.UUID

import lv.inbox.android.avatar.LetterTileProvider
import lv.inbox.mailapp.rest.model.Contact

data class ContactChipData(
    val id: String = UUID.randomUUID().toString(),
    val contact: Contact,
    val uri: Uri? = null,
    val placeholder: Drawable = LetterTileProvider().getLetterTile(
        (contact.name.takeIf { !it.isNullOrEmpty() } ?: contact.email)!!,
        (contact.name.takeIf { !it.isNullOrEmpty() } ?: contact.email)!!
    )
)
