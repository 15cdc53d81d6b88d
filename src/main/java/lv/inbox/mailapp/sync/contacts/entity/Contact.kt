package lv.inbox.mailapp.sync.contacts.entity

import java.util.UUID

/** A raw contact to be written into the account's address book. */
class Contact {
    var displayName: String? = null
        private set
    val emails = mutableListOf<Email>()
    var syncTag: String? = null
        private set

    fun setDisplayName(name: String) { displayName = name }
    fun addEmail(email: Email) { emails += email }
    fun generateSyncTag() { syncTag = UUID.randomUUID().toString() }
}
