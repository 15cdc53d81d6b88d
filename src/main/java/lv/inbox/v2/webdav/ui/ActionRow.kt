package lv.inbox.v2.webdav.ui

/**
 * Data-class equality includes onClick, so different lambdas make rows unequal.
 */
private data class ActionRow(
    val iconAsset: String,
    val label: String,
    val destructive: Boolean = false,
    val onClick: () -> Unit,
)
