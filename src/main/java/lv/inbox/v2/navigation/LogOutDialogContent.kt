/*
 * Builds the log-out alert dialog. A request to dismiss the dialog runs a remembered
 * LogOutDialogCloseAction. The confirm and dismiss slots hold LogOutDialogConfirmContent and
 * LogOutDialogCancelContent, each wrapped as a composable lambda. All three callbacks share one
 * dialog flag state, and only the confirm button also receives the authentication view model and
 * the account-switched flag. The title and text come from shared composable lambdas.
 */
package lv.inbox.v2.navigation

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda
import lv.inbox.v2.login.AuthenticationViewModel

internal class LogOutDialogContent(
    private val showLogOutDialogDelegate: MutableState<Boolean>,
    private val authenticationViewModel: AuthenticationViewModel,
    private val accountSwitchedDelegate: MutableState<Boolean>,
) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override operator fun invoke(
        composer: Composer,
        flags: Int,
    ) {
        // A skippable invocation keeps the existing dialog and returns before any trace or
        // remember work.
        if ((flags and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
                traceEventStart(-406622453, flags, -1, "lv.inbox.v2.navigation.AppDrawerScaffoldContainer.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppDrawerScaffoldContainer.kt:1126)")
            }
            composer.startReplaceableGroup(164445950)
            val changed = composer.changed(showLogOutDialogDelegate)
            val state = showLogOutDialogDelegate
            var remembered = composer.rememberedValue()
            // Reuse the remembered close callback unless the dialog state changed
            if ((changed || remembered === Composer.Empty)) {
                // The close action is rebuilt whenever a different state object arrives, so
                // dismissing always clears the flag that is currently passed in.
                val close = LogOutDialogCloseAction(state)
                composer.updateRememberedValue(close)
                remembered = close
            }
            composer.endReplaceableGroup()
            // The keys given to composableLambda equal the trace keys inside the two button
            // classes. Because these lambdas are tracked, each slot keeps its identity across
            // recompositions while picking up newly captured values.
            AlertDialog(
                onDismissRequest = remembered as (() -> Unit),
                confirmButton = composableLambda(composer, 968154451, true, LogOutDialogConfirmContent(authenticationViewModel, accountSwitchedDelegate, showLogOutDialogDelegate)),
                modifier = null,
                dismissButton = composableLambda(composer, 1420651861, true, LogOutDialogCancelContent(showLogOutDialogDelegate)),
                icon = null,
                title = `ComposableSingletons$AppDrawerScaffoldContainerKt`.`lambda-8`,
                text = `ComposableSingletons$AppDrawerScaffoldContainerKt`.`lambda-9`,
                shape = null,
                containerColor = 0L,
                iconContentColor = 0L,
                titleContentColor = 0L,
                textContentColor = 0L,
                tonalElevation = 0.0f,
                properties = null,
                composer,
                1772592,
                0,
                16276
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
    }
}
