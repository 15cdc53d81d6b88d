/*
 * Acts as a function of a language code that applies a language choice. It saves the code,
 * switches the locale and reports the new Locale, then hides the sheet and recreates the activity.
 */
package lv.inbox.v2.settings.ui

import android.app.Activity
import android.content.Context
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lv.inbox.v2.settings.SettingsViewModel

/**
 * Saves the picked language and makes it the app's locale; once the sheet is hidden the activity
 * is recreated so every screen shows the new language.
 */
@OptIn(ExperimentalMaterial3Api::class)
class LanguageSelectionAction(
    private val settingsViewModel: SettingsViewModel,
    private val onLocaleChange: (Locale) -> Unit,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val languageSheetState: SheetState,
    private val showLanguageBottomSheet: MutableState<Boolean>,
    private val activity: Activity,
) : (String) -> Unit {
    override fun invoke(language: String) {
        settingsViewModel.saveLanguage(language)
        updateLocale(context, language)
        onLocaleChange(Locale.forLanguageTag(language))
        // invokeOnCompletion runs whether hide finishes or is cancelled, so the flag is cleared
        // and the activity recreated either way. Recreating only then lets the hide animation
        // finish first.
        coroutineScope.launch { languageSheetState.hide() }.invokeOnCompletion {
            showLanguageBottomSheet.value = false
            activity.recreate()
        }
    }
}
