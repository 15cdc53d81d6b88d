package lv.inbox.v2.account

/** Forwards purchase clicks into the caller's callback. */
private class PurchaseClick(private val onPurchaseClick: () -> Unit) : () -> Unit {
    /**
     * Runs the callback once per click, with no debounce or extra state.
     */
    override fun invoke(): Unit {
        onPurchaseClick()
    }
}
