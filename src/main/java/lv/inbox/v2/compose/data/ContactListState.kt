/*
 * Immutable holder for the contact list, empty by default.
 */
package lv.inbox.v2.compose.data

import lv.inbox.mailapp.rest.model.Contact

data class ContactListState(val contactList: List<Contact> = mutableListOf())
