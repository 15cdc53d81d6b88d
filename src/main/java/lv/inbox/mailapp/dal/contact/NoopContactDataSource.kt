package lv.inbox.mailapp.dal.contact

import android.content.Context
import android.database.Cursor

/** The source used while the app may not read the device's contacts. */
class NoopContactDataSource(context: Context) : ContactDataSource(context) {
    override fun findByNameOrEmail(query: String): Cursor? = null
}
