package lv.inbox.v2.sync.contacts.data

import androidx.room.Entity

/** An address the user has sent mail to, offered as a recipient suggestion. */
@Entity(tableName = "local_sent_contacts", primaryKeys = ["accountName", "email"])
data class LocalSentContact(
    val accountName: String,
    val email: String,
    val name: String,
    val lastUsed: Long = System.currentTimeMillis(),
)
