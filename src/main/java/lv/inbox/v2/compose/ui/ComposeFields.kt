/*
 * Small composables for the top of the compose screen: a back button, the read-only sender line
 * and a single-line subject input. The sender line collects two view-model flows and rebuilds its
 * text whenever either emits. The subject field holds no state of its own and relies on its caller
 * for both the value and the updates.
 */
package lv.inbox.v2.compose.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import lv.inbox.mailapp.R
import lv.inbox.v2.compose.data.ComposeViewModel

/** The compose screen's top row: back (asks to save or discard). */
@Composable
fun TopMenu(onBack: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack, modifier = Modifier.testTag("compose_back")) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back_button))
        }
    }
}

/** The sender row: the identity's name and address. */
@Composable
fun AliasField(composeViewModel: ComposeViewModel) {
    // Both values are nullable flows; either may be missing while the identity loads.
    val personal by composeViewModel.personalFrom.collectAsState()
    val from by composeViewModel.fromMail.collectAsState()
    Text(
        text = stringResource(R.string.compose_from) + ": " +
            listOfNotNull(personal?.takeIf { it.isNotBlank() }, from?.let { "<$it>" }).joinToString(" "),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag("compose_from"),
    )
}

@Composable
fun SubjectField(subject: String, onValueChange: (String) -> Unit) {
    // The shown text changes only when the caller passes back the value that onValueChange
    // reported; ignoring the callback freezes the field.
    TextField(
        value = subject,
        onValueChange = onValueChange,
        placeholder = { Text(stringResource(R.string.compose_subject)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("compose_subject"),
    )
}
