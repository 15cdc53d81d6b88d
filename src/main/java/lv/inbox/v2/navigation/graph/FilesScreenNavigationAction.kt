/*
 * A function object that pops one back-stack entry when invoked, so callers can pass it as a plain
 * () -> Unit.
 */
package lv.inbox.v2.navigation.graph

import androidx.navigation.NavHostController

/** Back from the files browser's root: to the screen below it (the mail list). */
internal class FilesScreenNavigationAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
