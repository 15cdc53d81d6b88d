package lv.inbox.v2.account

/** Convert a percentage into the equivalent fraction. */
private class PercentFraction(private val percent: Int) : () -> Float {
    /**
     * Uses float division with no clamping: 45 gives 0.45 and 150 gives 1.5.
     */
    override fun invoke(): Float = percent / 100f
}
