/*
 * Sets the default locale and writes a copied configuration into both the context's and the
 * application's resources. When both are one shared resources object, the set updates it once. An
 * empty code does nothing.
 */
package lv.inbox.v2.settings.ui

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Makes [language] (a language code such as "lv") the locale of the app's resources. */
@Suppress("DEPRECATION")
fun updateLocale(context: Context, language: String) {
    if (language.isEmpty()) return
    val locale = Locale.forLanguageTag(language)
    Locale.setDefault(locale)
    for (resources in setOf(context.resources, context.applicationContext.resources)) {
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
    }
}
