/*
 * Builds a composable text button whose click runs UserLabelDismissAction with the back callback
 * and dialog state, and whose content is the shared lambda3 from UserLabelLayoutSingletons.
 */
package lv.inbox.v2.labels.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

object UserLabelDialogButton {
    operator fun invoke(
        onBackClick: () -> Unit,
        dialogIsShown: MutableState<Boolean>
    ): @Composable () -> Unit = {
        // The click handler is only recreated when onBackClick changes
        val onClick = remember(onBackClick) {
            UserLabelDismissAction(
                onBackClick,
                dialogIsShown
            )
        }
        TextButton(
            onClick,
            content = UserLabelLayoutSingletons.lambda3
        )
    }
}
