/*
 * Configures a navigation argument as an optional string that is null when the route omits it.
 */
package lv.inbox.v2.navigation.graph

internal object NullableStringArgumentA
    : (androidx.navigation.NavArgumentBuilder) -> Unit {
    override fun invoke(
        navArgument: androidx.navigation.NavArgumentBuilder,
    ) {
        navArgument.type = androidx.navigation.NavType.StringType
        navArgument.nullable = true
        navArgument.defaultValue = null
    }
}
