/*
 * Draws the log-out dialog's cancel button. Its click clears the dialog's shown flag through a
 * LogOutDialogDismiss that is kept in the composition, so recompositions with the same state
 * object reuse one callback instance.
 */
package lv.inbox.v2.navigation

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlin.jvm.internal.Lambda

internal class LogOutDialogCancelContent(
    private val showLogOutDialogDelegate: MutableState<Boolean>,
) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override operator fun invoke(
        composer: Composer,
        flags: Int,
    ) {
        // When the caller's flags allow it and the composer reports it may skip, the whole body is
        // skipped and the earlier output stays; no trace event is opened on this path.
        if ((flags and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
                traceEventStart(1420651861, flags, -1, "lv.inbox.v2.navigation.AppDrawerScaffoldContainer.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppDrawerScaffoldContainer.kt:1156)")
            }
            // The replaceable group brackets the remember lookup, so its slot stays matched to
            // this call site across recompositions.
            composer.startReplaceableGroup(1128656099)
            val changed = composer.changed(showLogOutDialogDelegate)
            val state = showLogOutDialogDelegate
            var remembered = composer.rememberedValue()
            // Reuse the remembered dismiss callback unless the dialog state changed
            if ((changed || remembered === Composer.Empty)) {
                // The new callback captures the current state object, so clicks always write to
                // the flag that was passed in most recently.
                val dismiss = LogOutDialogDismiss(state)
                composer.updateRememberedValue(dismiss)
                remembered = dismiss
            }
            composer.endReplaceableGroup()
            // The test tag gives UI tests a stable handle on the button, and the label comes from
            // a shared composable lambda.
            TextButton(onClick = remembered as (() -> Unit), modifier = Modifier.testTag("logout_dialog_cancel"), enabled = false, shape = null, colors = null, elevation = null, border = null, contentPadding = null, interactionSource = null, content = `ComposableSingletons$AppDrawerScaffoldContainerKt`.`lambda-7`, composer, 805306416, 508)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
    }
}
