/*
 * Shows the general section with a language row and a send-attachment row, each opening its own
 * modal bottom sheet. The rows read the saved language and attachment code from the view model's
 * StateFlows and turn them into display names through resource arrays. Each sheet's visibility is
 * a remembered flag that its row sets and a dismiss clears. The sheet content comes from builders
 * given the view model, the shared coroutine scope and the sheet state.
 */
package lv.inbox.v2.settings.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import java.util.Locale
import lv.inbox.mailapp.R
import lv.inbox.mailapp.theme.JetPackComposeTheme
import lv.inbox.v2.settings.SettingsViewModel

/** The app's language and how attachments are sent, each chosen in its own sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MiscPreferencesSection(
    settingsViewModel: SettingsViewModel,
    themeMode: String,
    currentLocale: Locale,
    onLocaleSelected: (Locale) -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val language by settingsViewModel.language.collectAsState()
    val attachmentCode by settingsViewModel.attachmentCode.collectAsState()
    val showLanguageBottomSheet = remember { mutableStateOf(false) }
    val showSendAttachmentBottomSheet = remember { mutableStateOf(false) }
    // skipPartiallyExpanded opens each sheet fully, with no half-open stop.
    val languageSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val attachmentSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val codes = stringArrayResource(R.array.settings_language_codes)
    val names = stringArrayResource(R.array.settings_language_names)
    val modes = stringArrayResource(R.array.settings_send_attachment_modes)
    // Until a language is saved the row shows the locale the app runs in.
    val current = language.ifEmpty { currentLocale.language }

    Column {
        SettingsSectionTitle(stringResource(R.string.settings_general))
        // The name shown is the one at the code's position in codes. With codes [a, b] and current
        // b, index 1 gives names[1]. A code not in codes gives index -1, getOrNull returns null,
        // and the raw code is shown.
        SettingsRow(
            label = stringResource(R.string.settings_language),
            value = names.getOrNull(codes.indexOf(current)) ?: current,
            tag = "settings_language",
        ) { showLanguageBottomSheet.value = true }
        // An attachment code outside the modes array gives a null value rather than an exception.
        SettingsRow(
            label = stringResource(R.string.settings_send_attachment),
            value = modes.getOrNull(attachmentCode),
            tag = "settings_send_attachment",
        ) { showSendAttachmentBottomSheet.value = true }
    }

    if (showLanguageBottomSheet.value) {
        ModalBottomSheet(
            onDismissRequest = { showLanguageBottomSheet.value = false },
            sheetState = languageSheetState,
        ) {
            JetPackComposeTheme(themeMode) {
                // The content gets the same sheet state and coroutine scope so it can hide the
                // sheet itself. current, not the raw saved value, marks the selected language, so
                // the running locale is marked before anything is saved.
                MiscPreferencesLanguageContent(
                    language = current,
                    settingsViewModel = settingsViewModel,
                    onLocaleChange = onLocaleSelected,
                    context = context,
                    coroutineScope = coroutineScope,
                    languageSheetState = languageSheetState,
                    showLanguageBottomSheet = showLanguageBottomSheet,
                    activity = context.findActivity(),
                )()
            }
        }
    }

    if (showSendAttachmentBottomSheet.value) {
        ModalBottomSheet(
            onDismissRequest = { showSendAttachmentBottomSheet.value = false },
            sheetState = attachmentSheetState,
        ) {
            JetPackComposeTheme(themeMode) {
                MiscPreferencesSendAttachmentContent(
                    attachmentCode = attachmentCode,
                    settingsViewModel = settingsViewModel,
                    coroutineScope = coroutineScope,
                    attachmentSheetState = attachmentSheetState,
                    showSendAttachmentBottomSheet = showSendAttachmentBottomSheet,
                )()
            }
        }
    }
}
