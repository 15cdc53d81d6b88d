/*
 * Lists the offered languages from two resource arrays paired by position. It marks the one
 * matching the current code and passes a tapped code to action.
 */
package lv.inbox.v2.settings.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import lv.inbox.mailapp.R

/** The languages the app offers; picking one hands its code to [action]. */
@Composable
fun LanguageSelectionBottomSheet(
    currentLanguageValue: String,
    action: (String) -> Unit,
) {
    val codes = stringArrayResource(R.array.settings_language_codes)
    val names = stringArrayResource(R.array.settings_language_names)
    Column(modifier = Modifier.testTag("settings_language_sheet")) {
        Text(
            stringResource(R.string.settings_language),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(16.dp),
        )
        // names is read at the codes' positions, so it needs at least as many entries as codes or
        // names[index] throws. Each row's test tag ends with its code.
        codes.forEachIndexed { index, code ->
            SettingsChoiceRow(
                label = names[index],
                selected = code == currentLanguageValue,
                tag = "settings_language_$code",
            ) { action(code) }
        }
    }
}
