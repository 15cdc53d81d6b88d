package lv.inbox.v2.messagelist.ui.screens.bottombar

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instance used by the "mark as" bottom sheet.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$MarkAsBottomNavigationSheetKt` {
    /**
     * One shared instance, so every use of this content reuses the same lambda instead of
     * allocating a new one.
     */
    internal var lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -910198413,
            false,
            `ComposableSingletons$MarkAsBottomNavigationSheetKt$1`.INSTANCE,
        ) as Function2<Composer, Int, Unit>
}
