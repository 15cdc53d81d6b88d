/*
 * Renders the contact import sheet from the caller's eligibility flag and the view model's
 * importedCount. The message takes one of three states, in priority order: not eligible, import
 * done, or the invitation to import. Only eligible accounts get the confirm button, whose action
 * the caller supplies; the dismiss button is always shown. Test tags on the sheet, the message and
 * the buttons let UI tests find them.
 */
package lv.inbox.v2.welcome.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import lv.inbox.mailapp.R
import lv.inbox.v2.welcome.data.WelcomeScreenViewModel

/**
 * Body of the contact import sheet. Only an eligible (Mail Plus) account gets the import button;
 * others are told that import comes with Mail Plus.
 */
@Composable
fun ContactImportBottomSheet(
    title: String?,
    viewModel: WelcomeScreenViewModel,
    isEligible: Boolean,
    confirmAction: () -> Unit,
    dismissAction: () -> Unit,
) {
    // The sheet recomposes when an import succeeds and the count changes from null.
    val importedCount by viewModel.importedCount.collectAsState()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .testTag("contact_import_sheet"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A null title falls back to the default title resource.
        Text(title ?: stringResource(R.string.contact_import_title))
        Text(
            text = when {
                // Eligibility is checked first, so an ineligible account never sees a count, even
                // if one is set.
                !isEligible -> stringResource(R.string.contact_import_not_eligible)
                // A delegated property can't be smart-cast, so `?: 0` supplies an Int; in this
                // branch the value is never null. For example, 12 imported contacts fill the done
                // string with 12.
                importedCount != null -> stringResource(R.string.contact_import_done, importedCount ?: 0)
                else -> stringResource(R.string.contact_import_text)
            },
            modifier = Modifier.testTag("contact_import_message"),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (isEligible) {
                Button(onClick = confirmAction, modifier = Modifier.testTag("contact_import_confirm")) {
                    Text(stringResource(R.string.contact_import_confirm))
                }
            }
            TextButton(onClick = dismissAction, modifier = Modifier.testTag("contact_import_dismiss")) {
                // The dismiss label reuses a subscription string resource.
                Text(stringResource(R.string.subscription_close))
            }
        }
    }
}
