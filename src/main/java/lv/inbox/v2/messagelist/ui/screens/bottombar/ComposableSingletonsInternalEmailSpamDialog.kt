/*
 * Holds three composable lambdas as shared instances that are created once, when the object is
 * first used, and reused on every call. Each one wraps the INSTANCE of its matching numbered
 * object and is cast to the function shape its callers invoke.
 */
package lv.inbox.v2.messagelist.ui.screens.bottombar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the internal email spam dialog.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$InternalEmailSpamDialogKt` {
    /**
     * Takes a RowScope receiver plus Composer and Int, so it can only be invoked as content placed
     * inside a row.
     */
    internal var lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -836291968,
            false,
            `ComposableSingletons$InternalEmailSpamDialogKt$1`.INSTANCE,
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The two following lambdas take no receiver.
     */
    internal var lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1869934689,
            false,
            `ComposableSingletons$InternalEmailSpamDialogKt$2`.INSTANCE,
        ) as Function2<Composer, Int, Unit>

    internal var lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            572782345,
            false,
            `ComposableSingletons$InternalEmailSpamDialogKt$3`.INSTANCE,
        ) as Function2<Composer, Int, Unit>
}
