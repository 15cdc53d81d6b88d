/*
 * Draws a one-line notice with a white label on the left that takes the spare width and a text
 * button on the right that undoes the pending bulk deletion. The row keeps no state of its own. It
 * hands the shared job holder, view model, pending-deletion list and snackbar flag straight to
 * BulkDeleteUndoAction, so undo acts on the same state that the delete handler writes.
 */
package lv.inbox.v2.navigation

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import lv.inbox.mailapp.R
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.messagelist.ui.screens.UndoableDeletion

class DeletedEmailRow(
    private val context: Context,
    private val bulkDeleteSnackbarJobHolder: BulkDeleteSnackbarJobHolder,
    private val envelopeViewModel: EnvelopeListViewModel,
    private val undoableBulkDeletions: MutableState<List<UndoableDeletion>>,
    private val bulkDeleteSnackbarActive: MutableState<Boolean>
) {

    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = context.getString(R.string.email_deleted),
                modifier = Modifier.weight(1f),
                color = Color.White
            )
            TextButton(
                onClick = BulkDeleteUndoAction(
                    bulkDeleteSnackbarJobHolder,
                    envelopeViewModel,
                    undoableBulkDeletions,
                    bulkDeleteSnackbarActive
                )
            ) {
                Text(
                    text = context.getString(R.string.deleted_ask_undo),
                    color = Color(0xFF6BB5FF)
                )
            }
        }
    }
}
