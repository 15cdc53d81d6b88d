/*
 * Holds three composable lambdas built once with the object and shared by all callers. lambda2 and
 * lambda3 run with a RowScope receiver, which is what TextButton content expects.
 */
package lv.inbox.v2.labels.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object UserLabelLayoutSingletons {
    @JvmField
    val lambda1 =
        composableLambdaInstance(1142153844, false, UserLabelLayoutLambda1) as @Composable () -> Unit

    @JvmField
    val lambda2 =
        composableLambdaInstance(1893855065, false, UserLabelLayoutLambda2) as @Composable RowScope.() -> Unit

    @JvmField
    val lambda3 =
        composableLambdaInstance(746225138, false, UserLabelLayoutLambda3) as @Composable RowScope.() -> Unit
}
