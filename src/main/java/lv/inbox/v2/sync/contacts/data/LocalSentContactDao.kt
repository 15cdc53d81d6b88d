/*
 * Upsert keeps one row per account and email. Search finds the text inside the email or name and
 * returns the newest first, up to limit rows.
 */
package lv.inbox.v2.sync.contacts.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface LocalSentContactDao {
    @Upsert
    suspend fun upsert(contact: LocalSentContact)

    @Query(
        "SELECT * FROM local_sent_contacts WHERE accountName = :accountName " +
            "AND (email LIKE '%' || :text || '%' OR name LIKE '%' || :text || '%') ORDER BY lastUsed DESC LIMIT :limit",
    )
    suspend fun search(accountName: String, text: String, limit: Int): List<LocalSentContact>
}
