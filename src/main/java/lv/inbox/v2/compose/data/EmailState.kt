package lv.inbox.v2.compose.data

/** The recipient chips of the three address rows. */
data class EmailState(
    val toEmailChips: List<ContactChipData> = emptyList(),
    val ccEmailChips: List<ContactChipData> = emptyList(),
    val bccEmailChips: List<ContactChipData> = emptyList(),
)
