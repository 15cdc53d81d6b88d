/*
 * Shared building blocks for the settings screens: a section title, a plain row with an optional
 * value, a switch row and a radio row. Every row makes its whole width clickable before adding
 * padding, so the padded area also takes taps. Each row carries a test tag, and its children get
 * the same tag with a suffix, such as settings_cache_size_value or settings_contact_sync_switch.
 */
package lv.inbox.v2.settings.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** Title of one settings section. */
@Composable
internal fun SettingsSectionTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 24.dp, bottom = 8.dp),
    )
}

/** A tappable row: its label and, under it, the current value. */
@Composable
internal fun SettingsRow(label: String, value: String?, tag: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag(tag)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(label, style = MaterialTheme.typography.bodyLarge)
        // A null value leaves the row with just its label and no _value tag.
        if (value != null) {
            Text(
                value,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.testTag(tag + "_value"),
            )
        }
    }
}

/** A row with a switch; tapping anywhere on it calls onClick. */
@Composable
internal fun SettingsSwitchRow(label: String, checked: Boolean, tag: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag(tag)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label take the leftover width, so a long label wraps instead of
        // pushing the switch off the row.
        Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        // The switch's new checked value is ignored. Both the switch and the row call the same
        // onClick, and the caller decides the new state, so the switch shows whatever checked it
        // is given next.
        Switch(checked = checked, onCheckedChange = { onClick() }, modifier = Modifier.testTag(tag + "_switch"))
    }
}

/** A choice in a settings sheet; the current one is marked. */
@Composable
internal fun SettingsChoiceRow(label: String, selected: Boolean, tag: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag(tag)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio button shares the row's onClick, so tapping either one gives the same result.
        RadioButton(selected = selected, onClick = onClick)
        Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(start = 8.dp))
    }
}
