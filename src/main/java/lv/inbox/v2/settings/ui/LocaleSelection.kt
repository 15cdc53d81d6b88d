package lv.inbox.v2.settings.ui

import androidx.compose.runtime.MutableState
import java.util.Locale

// Stores the locale picked in the settings list.
internal fun LocaleSelection(localAppLocale: MutableState<Locale>): (Locale) -> Unit = {
    localAppLocale.value = it
}
