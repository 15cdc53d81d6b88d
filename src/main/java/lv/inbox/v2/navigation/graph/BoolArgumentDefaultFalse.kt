/*
 * Configures a navigation argument as a Boolean that reads false when the route omits it.
 */
package lv.inbox.v2.navigation.graph

internal object BoolArgumentDefaultFalse
    : (androidx.navigation.NavArgumentBuilder) -> Unit {
    override fun invoke(
        navArgument: androidx.navigation.NavArgumentBuilder,
    ) {
        navArgument.type = androidx.navigation.NavType.BoolType
        navArgument.defaultValue = false
    }
}
