/*
 * Holds the envelope list screen's immutable state, the events screens send it, an envelope held
 * back for an undoable delete, and the kinds of reload. Changes are made by copying the data
 * classes.
 */
package lv.inbox.v2.messagelist.ui.screens

import android.accounts.Account
import lv.inbox.v2.messagelist.model.EnvelopeModel

/**
 * Selection is a list of UIDs; while it is empty, taps open messages instead of selecting them.
 */
data class EnvelopeListState(
    val envelopeList: List<EnvelopeModel> = emptyList(),
    val selectedEnvelopesUidList: List<Long> = emptyList(),
    val isSearching: Boolean = false,
    val isLoading: Boolean = false,
    val shouldScrollToTop: Boolean = false,
    val shouldScrollToTopAfterRestore: Boolean = false,
    val activeAccount: Account? = null,
    val otherAccountsList: List<Account> = emptyList(),
)

/** Events the screens send to the envelope list. */
sealed class EnvelopeListEvents {
    /** Reload the folder from the start. */
    data object refresh : EnvelopeListEvents()

    /**
     * Carries the Android account to switch to.
     */
    data class OnSwitchAccount(val account: Account) : EnvelopeListEvents()
}

/** An envelope taken off the list for a delete that can still be undone. */
data class UndoableDeletion(
    val envelope: EnvelopeModel,
    val index: Int,
)

/** What the list should do after the data changed. */
sealed class ReloadType {
    /**
     * Names one message by its UID.
     */
    data class SingleMessage(val uid: Long) : ReloadType()

    data object AllMessages : ReloadType()

    data object FirstMessageOnly : ReloadType()
}
