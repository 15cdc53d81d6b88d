package lv.inbox.v2.changelog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Composable lambda singletons for the change log dialog.
 *
 * Holds the restartable composable lambdas used by the change log dialog composable.
 */
internal object `ComposableSingletons$ChangeLogDialogKt` {
    /**
     * Invoked with a RowScope receiver, so it only fits a row-scoped content slot; the Int is
     * Compose's change-flag argument.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1684794873, false, `ComposableSingletons$ChangeLogDialogKt$1`) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Kept in this object so every composition reuses one lambda instance.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(526122126, false, `ComposableSingletons$ChangeLogDialogKt$2`) as Function2<Composer, Int, Unit>
}
