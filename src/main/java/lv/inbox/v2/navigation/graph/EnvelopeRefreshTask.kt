/*
 * Waits two seconds, then asks the envelope list view model to refresh the given folder.
 */
package lv.inbox.v2.navigation.graph

import kotlinx.coroutines.delay

import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.messagelist.ui.screens.EnvelopeListEvents

internal class EnvelopeRefreshTask(
        private val envelopeViewModel: EnvelopeListViewModel,
        private val folder: String,
) {
    suspend operator fun invoke() {
        // This suspends rather than blocks; cancelling the calling coroutine during the wait means
        // no refresh is sent.
        delay(2000)
        envelopeViewModel.onTriggerEnvelopeEvents(EnvelopeListEvents.refresh, folder)
    }
}
