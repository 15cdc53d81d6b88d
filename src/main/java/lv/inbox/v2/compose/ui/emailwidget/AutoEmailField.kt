/*
 * Renders one recipient row and turns typed text into chips through ComposeViewModel events. The
 * chips come from the view model's emailsState for this row's type. Typing sends searchSuggestion
 * events and, after a 300 ms pause, asks the view model to check contact availability. A chip is
 * added by picking a suggestion, by a trailing comma or space, or by Done. All three rows share
 * one suggestion list, so suggestions show only in the row that recipientRowFocus names.
 */
package lv.inbox.v2.compose.ui.emailwidget

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import lv.inbox.mailapp.R
import lv.inbox.mailapp.rest.model.Contact
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.compose.data.ComposeViewModel
import lv.inbox.v2.compose.data.ContactChipData
import lv.inbox.v2.compose.data.EmailContactEvents
import lv.inbox.v2.compose.data.EmailType
import lv.inbox.v2.compose.data.SortedContactsFlow

/**
 * One recipient row: its chips (an invalid address shows in the error colour; tapping a chip
 * removes it), the input, and suggestions from the device's contacts and the saved sent-to
 * addresses. Done, a comma or a space turns the input into a chip.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AutoEmailField(
    type: EmailType,
    composeViewModel: ComposeViewModel,
    showExtendedContact: (Boolean) -> Unit,
    setExtended: (Boolean) -> Unit,
    onBackClick: () -> Unit,
    permissionViewModel: PermissionViewModel,
    isContactSyncOn: Boolean,
    onRequestContactSync: () -> Unit,
) {
    val emailState = composeViewModel.emailsState.value
    // Each row draws only the chip list of its own type.
    val chips = when (type) {
        EmailType.TO -> emailState.toEmailChips
        EmailType.CC -> emailState.ccEmailChips
        EmailType.BCC -> emailState.bccEmailChips
    }
    val focusedRow by composeViewModel.recipientRowFocus.collectAsState()
    // The sorting flow is remembered, so it is built once per row rather than on every
    // recomposition. It starts from an empty list.
    val suggestions by remember { SortedContactsFlow(composeViewModel.contactSuggestionList, composeViewModel) }
        .collectAsState(initial = emptyList())
    val extended by composeViewModel.showExtendedRecipient.collectAsState()
    // The typed text is plain remembered state, so it resets to empty when the activity is
    // recreated.
    var input by remember { mutableStateOf("") }
    val tag = type.name.lowercase()

    // After an add, both this row's input and the shared suggestion query are reset.
    fun add(chip: ContactChipData) {
        composeViewModel.onTriggerEvents(EmailContactEvents.addEmailChip(chip, type))
        input = ""
        composeViewModel.onTriggerEvents(EmailContactEvents.searchSuggestion(""))
    }

    fun addTyped() {
        val address = input.trim().trimEnd(',')
        if (address.isNotEmpty()) add(ContactChipData(contact = Contact(null, null, address, address)))
    }

    // The effect restarts on every change of input, so the delay acts as a debounce. Typing "abc"
    // quickly cancels the runs for "a" and "ab", and only "abc" is checked, 300 ms after the last
    // key.
    LaunchedEffect(input) {
        // From the second character on, with contact sync off and contact permission missing,
        // every keystroke asks the caller to turn sync on. This runs before the debounce delay.
        if (input.length >= 2 && !isContactSyncOn && !permissionViewModel.contactPermissionGranted.value) onRequestContactSync()
        delay(300)
        composeViewModel.checkContactAvailability(input)
    }

    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        FlowRow(modifier = Modifier.fillMaxWidth()) {
            Text(
                stringResource(
                    when (type) {
                        EmailType.TO -> R.string.compose_to
                        EmailType.CC -> R.string.compose_cc
                        EmailType.BCC -> R.string.compose_bcc
                    }
                ),
                modifier = Modifier.padding(top = 16.dp, end = 8.dp),
            )
            // The label prefers a non-blank contact name over the address.
            for (chip in chips) {
                InputChip(
                    selected = false,
                    modifier = Modifier.padding(end = 4.dp).testTag("compose_${tag}_chip_${chip.emailAddress}"),
                    onClick = { composeViewModel.onTriggerEvents(EmailContactEvents.removeEmailChip(chip, type)) },
                    label = {
                        Text(
                            chip.contact.name?.takeIf { it.isNotBlank() } ?: chip.emailAddress,
                            color = if (chip.isNotValid) MaterialTheme.colorScheme.error else Color.Unspecified,
                        )
                    },
                )
            }
            // Only the To row carries the Cc/Bcc toggle. Both calls receive the same negated
            // value, read before either runs.
            if (type == EmailType.TO) {
                TextButton(onClick = { setExtended(!extended); showExtendedContact(!extended) }) { Text("${stringResource(R.string.compose_cc)}/${stringResource(R.string.compose_bcc)}") }
            }
        }
        TextField(
            value = input,
            onValueChange = { text ->
                if (text.endsWith(",") || text.endsWith(" ")) {
                    input = text
                    addTyped()
                } else {
                    input = text
                    // Any other edit updates the query shared by all rows.
                    composeViewModel.onTriggerEvents(EmailContactEvents.searchSuggestion(text))
                }
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { addTyped() }),
            modifier = Modifier.fillMaxWidth().testTag("compose_${tag}_input")
                .onFocusChanged { if (it.isFocused) composeViewModel.setRecipientRowFocus(type) },
        )
        // Suggestions show only in the focused row, and only while that row has non-blank text.
        if (focusedRow == type && input.isNotBlank()) {
            for (suggestion in suggestions) {
                Text(
                    text = listOfNotNull(suggestion.contact.name, "<${suggestion.emailAddress}>").joinToString(" "),
                    modifier = Modifier.fillMaxWidth().clickable { add(suggestion) }.padding(8.dp)
                        .testTag("compose_suggestion_${suggestion.emailAddress}"),
                )
            }
        }
    }
}
