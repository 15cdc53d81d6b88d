/*
 * Keeps one composable lambda for the attachment layout, built once by composableLambdaInstance
 * with a fixed key and tracking off, then cast to the plain Composer-and-Int function type.
 */
package lv.inbox.v2.message.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

@Suppress("ObjectPropertyName", "ClassName")
object `ComposableSingletons$MessageViewAttachmentLayoutKt` {
    @Suppress("UNCHECKED_CAST")
    internal val `lambda-1`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2014727638,
        false,
        `ComposableSingletons$MessageViewAttachmentLayoutKt$1`.INSTANCE
    ) as Function2<Composer, Int, Unit>
}
