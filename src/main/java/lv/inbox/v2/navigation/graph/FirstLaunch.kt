/*
 * Two helpers: isFirstLaunch and a language-name lookup. isFirstLaunch reads and sets a flag in
 * shared preferences once per application context and caches the answer in memory, so every later
 * call in the same process repeats the first answer.
 */
package lv.inbox.v2.navigation.graph

import android.content.Context
import java.util.Locale
import java.util.WeakHashMap

private val firstLaunchByApp = WeakHashMap<Context, Boolean>()

/** Whether this run of the app is the first since it was installed (decided once per run). */
fun isFirstLaunch(context: Context): Boolean {
    val app = context.applicationContext
    return synchronized(firstLaunchByApp) {
        firstLaunchByApp.getOrPut(app) {
            val prefs = app.getSharedPreferences("launch", Context.MODE_PRIVATE)
            // A fresh install reads false here, so the first call answers true; because the flag
            // is written at once, the next process answers false.
            val first = !prefs.getBoolean("launched", false)
            prefs.edit().putBoolean("launched", true).apply()
            first
        }
    }
}

/** The language code mapped to its name in that language, e.g. "lv" -> "Latviešu". */
fun getLanguageValue(context: Context, language: String): Map<String, String> {
    val locale = Locale.forLanguageTag(language)
    val name = locale.getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) }
    return mapOf(language to name.ifEmpty { language })
}
