/*
 * Provides a semantics block that turns on testTagsAsResourceId, so UI Automator can find nodes by
 * their test tags as resource ids.
 */
package lv.inbox.v2.account

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.testTagsAsResourceId

/** Semantics mutator that exposes test tags as resource ids. */
@OptIn(ExperimentalComposeUiApi::class)
private object ResourceIdTestTags : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semanticsReceiver: SemanticsPropertyReceiver): Unit =
        with(semanticsReceiver) {
            testTagsAsResourceId = true
        }
}
