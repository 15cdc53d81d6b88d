/*
 * Lists why the compose screen opened, with a numeric code and a title string for each reason.
 * Codes are not unique: NEW_MESSAGE and NEW both use 0, so a code alone cannot tell those two
 * apart.
 */
package lv.inbox.v2.compose.data

import androidx.annotation.StringRes
import lv.inbox.mailapp.R

/** What the compose screen was opened for; [action] is the route's and the outbox row's code. */
enum class ComposeAction(val action: Int, @StringRes val resourceName: Int) {
    NEW_MESSAGE(0, R.string.compose_action_new),
    NEW(0, R.string.compose_action_new),
    REPLY(1, R.string.compose_action_reply),
    REPLY_ALL(2, R.string.compose_action_reply),
    FORWARD(3, R.string.compose_action_forward),
    CONTINUE_FROM_DRAFT(4, R.string.compose_action_new),
    SEND_TO(5, R.string.compose_action_new),
    SHARE(6, R.string.compose_action_new),
    DRAFT(7, R.string.compose_action_draft),
}
