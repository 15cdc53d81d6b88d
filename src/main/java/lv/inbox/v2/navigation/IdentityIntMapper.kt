/*
 * Int mapper that returns its argument unchanged, for every Int input.
 */
package lv.inbox.v2.navigation

private object IdentityIntMapper : (Int) -> Int {
    override fun invoke(value: Int): Int {
        return value
    }
}
