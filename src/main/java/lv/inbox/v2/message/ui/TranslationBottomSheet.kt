package lv.inbox.v2.message.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import lv.inbox.mailapp.R
import lv.inbox.mailapp.theme.LocalAppCustomResources
import lv.inbox.v2.message.translation.LanguageDetector

/** Shows the detected language and offers the other languages to translate the message into. */
@Composable
fun TranslationBottomSheet(
    detectedLanguage: String,
    onTranslateClick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val labelColor = Color(LocalAppCustomResources.current.lightModeLabelSecondary)
    Column(modifier = Modifier.padding(bottom = 32.dp)) {
        Text(
            text = stringResource(R.string.message_translate_detected, languageName(detectedLanguage)),
            color = labelColor,
            fontSize = 14.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        Text(
            text = stringResource(R.string.message_translate_to),
            color = labelColor,
            fontSize = 14.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        LanguageDetector.LANGUAGES.filter { it != detectedLanguage }.forEach { language ->
            SheetRow(languageName(language), "message_translate_$language") { onTranslateClick(language) }
        }
        SheetRow(stringResource(android.R.string.cancel), "message_translate_cancel", onDismiss)
    }
}

internal fun languageName(code: String): String =
    Locale(code).getDisplayLanguage(Locale(code)).replaceFirstChar { it.titlecase(Locale(code)) }
