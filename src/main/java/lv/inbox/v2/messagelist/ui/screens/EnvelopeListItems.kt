/*
 * Draws the envelope list: an empty-state message and the lazy-list rows, each a swipeable,
 * clickable row with an initial circle, sender, star, short date, subject and label names. Every
 * action goes out through the callbacks. A right swipe asks for a read toggle and a left swipe
 * asks for a delete, but the row itself never stays dismissed. Selection is drawn from
 * selectedEnvelopesUidList, while a tap reads envelopeListState to choose between selecting and
 * opening. A swipe in progress is published in isActiveSwipeDragging.
 */
package lv.inbox.v2.messagelist.ui.screens

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.DismissDirection
import androidx.compose.material.DismissValue
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.FractionalThreshold
import androidx.compose.material.SwipeToDismiss
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.rememberDismissState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import lv.inbox.mailapp.R
import lv.inbox.v2.labels.data.LabelsListState
import lv.inbox.v2.messagelist.model.Envelope
import lv.inbox.v2.messagelist.model.EnvelopeModel

/** True while an envelope row is being swiped; the list keeps still meanwhile. */
var isActiveSwipeDragging: Boolean = false

/**
 * Centers the no-messages text over all the space it gets, and tags it so UI tests can find the
 * empty state.
 */
@Composable
fun EmptyStateScreen() {
    Box(Modifier.fillMaxSize().testTag("envelope_list_empty"), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.no_messages))
    }
}

/** The list's date: the time for today's mail, else day and month. */
private fun shortDate(datetime: String): String {
    // The pattern has no zone, which matches the stored datetime. Parsing uses the device zone and
    // ignores text after the seconds. Anything that fails to parse is shown unchanged.
    val parsed = runCatching { SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH).parse(datetime) }.getOrNull() ?: return datetime
    val then = Calendar.getInstance().apply { time = parsed }
    val now = Calendar.getInstance()
    // Today means the same calendar year and day of year in the device zone, not the last 24
    // hours. Mail from 23:50 yesterday shows as day and month even ten minutes later.
    val today = then.get(Calendar.YEAR) == now.get(Calendar.YEAR) && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    // Today's mail shows a 24-hour time such as 14:05. Older mail shows a two-digit day and the
    // month abbreviated in the device language.
    return SimpleDateFormat(if (today) "HH:mm" else "dd MMM", Locale.getDefault()).format(parsed)
}

/** The envelope rows: tap opens (or selects while selecting), long press selects, swipe right toggles read, left deletes. */
@OptIn(ExperimentalMaterialApi::class, ExperimentalFoundationApi::class)
fun LazyListScope.envelopeListItems(
    envelopeList: List<EnvelopeModel>,
    selectedEnvelopesUidList: List<Long>,
    selectedFolderForSync: String,
    labelListState: LabelsListState,
    context: Context,
    minIntentionalSwipeDistancePx: Float,
    haptic: HapticFeedback,
    onReadUnreadClick: (Long, Boolean) -> Unit,
    onDeleteClick: (Long) -> Unit,
    compactMode: Boolean,
    messageEnvelopeListLeading: String,
    selected: (Long) -> Unit,
    onMessageClick: (EnvelopeModel) -> Unit,
    messageListBannerViewModelState: State<String?>,
    envelopeListState: State<EnvelopeListState>,
) {
    // The banner item comes before the rows and exists only while the banner state holds text. Its
    // fixed key cannot clash with the folder/UID keys.
    messageListBannerViewModelState.value?.let { promotion ->
        item(key = "banner") { Text(promotion, Modifier.fillMaxWidth().padding(16.dp).testTag("envelope_list_banner")) }
    }
    // Keys join folder and UID, so equal UIDs from different folders stay distinct. Remembered
    // swipe state follows its message when rows shift.
    items(envelopeList, key = { "${it.folder}/${it.msguid}" }) { envelope ->
        val isSelected = envelope.msguid in selectedEnvelopesUidList
        // The right-swipe callback passes this value, so the caller gets true for unseen mail and
        // false for seen mail. That makes the swipe a toggle.
        val unseen = Envelope.isUnseen(envelope.flags)
        // Remembered per item key. Only the two dismissed targets trigger work; any other target
        // does nothing.
        val dismissState = rememberDismissState(
            confirmStateChange = { value ->
                when (value) {
                    DismissValue.DismissedToEnd -> onReadUnreadClick(envelope.msguid, unseen)
                    DismissValue.DismissedToStart -> onDeleteClick(envelope.msguid)
                    else -> {}
                }
                // The row itself springs back: a delete takes it out of the list.
                false
            },
        )
        // Keyed on the boolean rather than the offset, so the effect restarts only when the row
        // leaves rest or returns to it, not on every pixel of the drag.
        LaunchedEffect(dismissState.offset.value != 0f) {
            isActiveSwipeDragging = dismissState.offset.value != 0f
        }
        // The background is drawn only once a swipe direction is known. In the content, a tap
        // reads envelopeListState when it happens, so a selection begun since the last composition
        // already makes taps select instead of open. A long press always selects, after a haptic
        // tick.
        SwipeToDismiss(
            state = dismissState,
            dismissThresholds = { FractionalThreshold(SWIPE_DISMISS_THRESHOLD) },
            background = {
                dismissState.dismissDirection?.let { DismissBackground(it) }
            },
            dismissContent = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (isSelected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface)
                        .combinedClickable(
                            onClick = {
                                if (envelopeListState.value.selectedEnvelopesUidList.isNotEmpty()) selected(envelope.msguid) else onMessageClick(envelope)
                            },
                            onLongClick = {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                selected(envelope.msguid)
                            },
                        )
                        .padding(horizontal = 16.dp, vertical = if (compactMode) 6.dp else 12.dp)
                        .testTag("envelope_${envelope.msguid}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Any value other than "none" shows the circle; the home list passes "avatar".
                    if (messageEnvelopeListLeading != "none") {
                        Box(
                            Modifier.size(40.dp).background(if (isSelected) Color(0xFF3478F6) else Color(0xFF8E8E93), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            // A selected row shows a check mark instead of the initial, and the
                            // circle switches to its other fixed color.
                            if (isSelected) {
                                Icon(Icons.Filled.Check, contentDescription = null, tint = Color.White)
                            } else {
                                // Takes the first character after trimming, upper-cased. " xyz"
                                // gives "X", a missing sender gives "?", and a blank sender leaves
                                // the circle empty.
                                Text((envelope.fromAddress ?: "?").trim().take(1).uppercase(), color = Color.White)
                            }
                        }
                        Spacer(Modifier.width(12.dp))
                    }
                    // The text column takes the width left after the circle, so long text is cut
                    // instead of widening the row.
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Weighted so the star and the date keep their size and only the
                            // sender is cut short.
                            Text(
                                envelope.fromAddress.orEmpty(),
                                modifier = Modifier.weight(1f),
                                fontWeight = if (unseen) FontWeight.Bold else FontWeight.Normal,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The star shows only when the Flagged bit, 4, is set.
                            if (Envelope.isImportant(envelope.flags)) {
                                Icon(Icons.Filled.Star, contentDescription = "Important", tint = Color(0xFFFF9800), modifier = Modifier.size(16.dp))
                            }
                            // Built from the zone-less datetime, not from date or
                            // recievedDateTime.
                            Text(shortDate(envelope.datetime), style = MaterialTheme.typography.bodySmall)
                        }
                        // Follows the same bold rule as the sender, so unseen mail stands out on
                        // both lines.
                        Text(
                            envelope.subject.orEmpty(),
                            fontWeight = if (unseen) FontWeight.Bold else FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // A label shows when flagmaps has an entry for its id and that bit is set.
                        // Id 3 maps to bit 128, so flags 130 (128 plus Seen) show it. Ids outside
                        // 1 to 8 have no entry and never show.
                        val labels = labelListState.labelList.filter { label ->
                            Envelope.flagmaps["LABEL${label.id}"]?.let { Envelope.isFlagContains(envelope.flags, it) } == true
                        }
                        // Compact rows never show labels, even when some match.
                        if (!compactMode && labels.isNotEmpty()) {
                            Text(labels.joinToString(" · ") { it.name }, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            },
        )
        // Sits outside SwipeToDismiss, so the divider stays in place while the row slides.
        HorizontalDivider()
    }
}
