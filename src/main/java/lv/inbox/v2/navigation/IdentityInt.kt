/*
 * Function object on Int that returns its argument unchanged.
 */
package lv.inbox.v2.navigation

private object IdentityInt : (Int) -> Int {
    override fun invoke(i: Int): Int = i
}
