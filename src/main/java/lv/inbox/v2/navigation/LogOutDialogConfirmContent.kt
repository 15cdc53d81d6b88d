/*
 * Draws the log-out dialog's confirm button. A click runs a LogOutConfirmAction built from the
 * authentication view model, the account-switched flag and the dialog's shown flag.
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
import lv.inbox.v2.login.AuthenticationViewModel

internal class LogOutDialogConfirmContent(
    private val authenticationViewModel: AuthenticationViewModel,
    private val accountSwitchedDelegate: MutableState<Boolean>,
    private val showLogOutDialogDelegate: MutableState<Boolean>,
) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override operator fun invoke(
        composer: Composer,
        flags: Int,
    ) {
        // When the flags allow it and the composer may skip, the previous button is kept and
        // nothing below runs, including tracing.
        if ((flags and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
                traceEventStart(968154451, flags, -1, "lv.inbox.v2.navigation.AppDrawerScaffoldContainer.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppDrawerScaffoldContainer.kt:1143)")
            }
            // The action here is not remembered, unlike the cancel button's callback. A new
            // LogOutConfirmAction is built each time this body runs, so it always holds the three
            // values currently captured by this lambda. The test tag lets UI tests find the
            // button, and the label comes from a shared composable lambda.
            TextButton(
                onClick = LogOutConfirmAction(authenticationViewModel, accountSwitchedDelegate, showLogOutDialogDelegate),
                modifier = Modifier.testTag("logout_dialog_confirm"),
                enabled = false,
                shape = null,
                colors = null,
                elevation = null,
                border = null,
                contentPadding = null,
                interactionSource = null,
                content = `ComposableSingletons$AppDrawerScaffoldContainerKt`.`lambda-6`,
                composer,
                805306416,
                508
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
    }
}
