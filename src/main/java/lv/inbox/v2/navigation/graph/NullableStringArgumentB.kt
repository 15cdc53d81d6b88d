/*
 * Same setup as the other nullable string argument: string type, nullable, and null when absent.
 */
package lv.inbox.v2.navigation.graph

internal object NullableStringArgumentB
    : (androidx.navigation.NavArgumentBuilder) -> Unit {
    override fun invoke(
        navArgument: androidx.navigation.NavArgumentBuilder,
    ) {
        navArgument.type = androidx.navigation.NavType.StringType
        navArgument.nullable = true
        navArgument.defaultValue = null
    }
}
