/*
 * Holds one composable lambda run in a row scope, created once when the object loads so callers
 * share that instance.
 */
package lv.inbox.v2.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$LoginActivityScreenKt` {
    /**
     * The false argument leaves the lambda untracked, and the unchecked cast exposes it as a plain
     * function of scope, composer and Int.
     */
    @Suppress("ktlint:standard:property-naming", "UNCHECKED_CAST")
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1684100502, false, `ComposableSingletons$LoginActivityScreenKt$1`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>
}
