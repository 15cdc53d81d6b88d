/*
 * Saves the chosen language through the settings view model, updates the locale for the given
 * context, then hides the custom message, all as one callable action.
 */
package lv.inbox.v2.navigation

import android.content.Context
import androidx.compose.runtime.MutableState
import lv.inbox.v2.settings.SettingsViewModel
import lv.inbox.v2.settings.ui.updateLocale

internal class ChangeLanguageAction(
    private val settingsViewModel: SettingsViewModel,
    private val webLanguage: String,
    private val context: Context,
    private val showCustomMessage: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        settingsViewModel.saveLanguage(webLanguage)
        updateLocale(context, webLanguage)
        showCustomMessage.value = false
    }
}
