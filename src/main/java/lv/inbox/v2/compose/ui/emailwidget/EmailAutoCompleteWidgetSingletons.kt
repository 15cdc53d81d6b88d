/*
 * Holds two composable lambdas, each wrapped once when the object is first used, so every caller
 * shares the same instance across recompositions.
 */
package lv.inbox.v2.compose.ui.emailwidget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object EmailAutoCompleteWidgetSingletons {
    @JvmField
    val lambda1 =
        composableLambdaInstance(-1818451434, false, EmailAutoCompleteWidgetLambda1) as @Composable () -> Unit

    @JvmField
    val lambda2 =
        composableLambdaInstance(230300543, false, EmailAutoCompleteWidgetLambda2) as @Composable () -> Unit
}
