/*
 * Shared no-argument handler that does nothing when invoked.
 */
package lv.inbox.v2.account

internal object AccountSheetNoOp : () -> Unit {
    override fun invoke() {}
}
