/*
 * Prepares the compose view model on entry, recording draft continuation only when the action code
 * matches.
 */
package lv.inbox.v2.navigation.graph

import lv.inbox.v2.compose.data.ComposeAction
import lv.inbox.v2.compose.data.ComposeViewModel

internal fun continueFromDraft(
    actionValue: Int,
    composeViewModel: ComposeViewModel,
) {
    if (actionValue == ComposeAction.CONTINUE_FROM_DRAFT.action) {
        composeViewModel._composeAction.value =
            ComposeAction.CONTINUE_FROM_DRAFT.action
    }
    // Runs whatever the action value.
    composeViewModel.initAlias()
}
