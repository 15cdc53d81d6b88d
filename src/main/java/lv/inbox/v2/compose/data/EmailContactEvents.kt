/*
 * Every event carries the row's EmailType, so one handler serves To, Cc and Bcc. Removal accepts a
 * null chip.
 */
package lv.inbox.v2.compose.data

/** What the recipient rows report to [ComposeViewModel.onTriggerEvents]. */
sealed class EmailContactEvents {
    data class addEmailChip(val emailModel: ContactChipData, val emailType: EmailType) : EmailContactEvents()
    data class removeEmailChip(val emailModel: ContactChipData?, val emailType: EmailType) : EmailContactEvents()
    data class searchSuggestion(val query: String) : EmailContactEvents()
}
