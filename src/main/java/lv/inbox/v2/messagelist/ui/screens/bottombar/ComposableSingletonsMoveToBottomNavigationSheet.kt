/*
 * Keeps two composable lambdas as shared instances that are built once, when the object is first
 * used. The first takes no receiver.
 */
package lv.inbox.v2.messagelist.ui.screens.bottombar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the "move to" bottom sheet.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$MoveToBottomNavigationSheetKt` {
    internal var lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1290654753,
            false,
            `ComposableSingletons$MoveToBottomNavigationSheetKt$1`.INSTANCE,
        ) as Function2<Composer, Int, Unit>

    /**
     * Takes a LazyItemScope receiver, so it can only serve as an item body inside a lazy list.
     */
    internal var lambda_2: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1903125016,
            false,
            `ComposableSingletons$MoveToBottomNavigationSheetKt$2`.INSTANCE,
        ) as Function3<LazyItemScope, Composer, Int, Unit>
}
