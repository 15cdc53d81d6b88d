/*
 * Wraps the language picker bottom sheet in a callable object. invoke renders
 * LanguageSelectionBottomSheet with the current language value and a LanguageSelectionAction built
 * from the stored view model, locale callback, context, coroutine scope, sheet state, visibility
 * flag and activity. Every constructor value is passed through unchanged, so the caller owns all
 * shared state, including the MutableState that decides whether the sheet is shown.
 */
package lv.inbox.v2.settings.ui

import android.app.Activity
import android.content.Context
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import lv.inbox.v2.settings.SettingsViewModel

@OptIn(ExperimentalMaterial3Api::class)
class MiscPreferencesLanguageContent(
    private val language: String,
    private val settingsViewModel: SettingsViewModel,
    private val onLocaleChange: (Locale) -> Unit,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val languageSheetState: SheetState,
    private val showLanguageBottomSheet: MutableState<Boolean>,
    private val activity: Activity,
) {
    @Composable
    operator fun invoke() {
        // The LanguageSelectionAction is not wrapped in remember, so a new one is built on each
        // recomposition of invoke.
        LanguageSelectionBottomSheet(
            currentLanguageValue = language,
            action = LanguageSelectionAction(
                settingsViewModel = settingsViewModel,
                onLocaleChange = onLocaleChange,
                context = context,
                coroutineScope = coroutineScope,
                languageSheetState = languageSheetState,
                showLanguageBottomSheet = showLanguageBottomSheet,
                activity = activity,
            ),
        )
    }
}
