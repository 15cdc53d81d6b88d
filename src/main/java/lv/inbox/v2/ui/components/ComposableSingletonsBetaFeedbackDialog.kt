/*
 * Holds four composable lambdas built once, when the object initializes. Each wraps a
 * BetaFeedbackDialogLambda block with composableLambdaInstance under its own fixed key, then is
 * cast to a plain function type so callers can invoke it with a Composer and an Int.
 */
package lv.inbox.v2.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambda instances shared by the beta feedback dialog.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$BetaFeedbackDialogKt` {
    /**
     * Function2 gives the call shape of a Composer plus an Int argument.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-210823244, false, BetaFeedbackDialogLambda1) as Function2<Composer, Int, Unit>

    /**
     * Function3 adds a RowScope receiver ahead of the Composer and Int, so this block runs as the
     * content of a row slot.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1506563607, false, BetaFeedbackDialogLambda2) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1010908151, false, BetaFeedbackDialogLambda3) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1864556215, false, BetaFeedbackDialogLambda4) as Function2<Composer, Int, Unit>
}
