/*
 * Keeps one string per key in the "home_dialogs" preferences. isDue stays true until markShown
 * stores the same stamp, so a new day or version stamp makes it due again.
 */
package lv.inbox.v2.ui.components

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Remembers, per [key], the period stamp (a day, an app version) in which a dialog or hint was
 * last shown, so that it shows at most once per period.
 */
internal class ShownOncePer(context: Context, private val key: String) {
    private val prefs = context.getSharedPreferences("home_dialogs", Context.MODE_PRIVATE)

    /**
     * Also true when nothing is stored yet, because null never equals a stamp.
     */
    fun isDue(stamp: String): Boolean = prefs.getString(key, null) != stamp

    fun markShown(stamp: String) {
        // apply writes to disk in the background, but later reads already see the new stamp.
        prefs.edit().putString(key, stamp).apply()
    }
}

/** The local calendar day of [now], e.g. "2026-12-15". */
internal fun dayStamp(now: Long = System.currentTimeMillis()): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(now))
