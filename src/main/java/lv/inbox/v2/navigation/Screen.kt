/*
 * Route strings are the navigation keys; the home route's string differs from its object name.
 */
package lv.inbox.v2.navigation

/** The app's top-level routes. */
sealed class Screen(val route: String) {
    object HomeListScreen : Screen("EnvelopeListScreen")
    object AuthenticationScreen : Screen("AuthenticationScreen")
    object NewsScreen : Screen("NewsScreen")
    object FilesScreen : Screen("FilesScreen")
}
