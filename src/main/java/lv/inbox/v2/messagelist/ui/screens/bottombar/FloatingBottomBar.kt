/*
 * Draws a floating, rounded navigation bar pinned to the bottom of the screen over a gradient
 * scrim, plus the item composables meant to be placed in its row. FloatingBottomBar handles the
 * outer layout: scrim, insets, width limits and row arrangement. The caller's content lambda is
 * then run inside a Row, where it normally calls FloatingBottomBarItem. The compact flag should be
 * passed the same way to both the bar and its items, so the bar's wrapped width and the items'
 * minimum widths match.
 */
package lv.inbox.v2.messagelist.ui.screens.bottombar

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import lv.inbox.mailapp.theme.LocalAppCustomResources

/**
 * Stacks a 120dp scrim and the bar Surface at the bottom center. The bar sits above the navigation
 * bar inset plus 8dp. In portrait it leaves endReservedWidth free at the end; otherwise it is
 * capped at 396dp and centered.
 */
@Composable
fun FloatingBottomBar(
    containerColor: Color,
    modifier: Modifier = Modifier,
    endReservedWidth: Dp = 0.dp,
    compact: Boolean = false,
    spread: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // Only the bottom inset is used, so the bar clears the system navigation bar while side insets
    // are ignored.
    val navBarBottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val scrimContainerColor = Color(LocalAppCustomResources.current.bottomBarScrim)
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Landscape drops the reserved end space entirely, so the end padding falls back to the plain
    // 12dp margin.
    val resolvedEndReservedWidth = if (isLandscape) 0.dp else endReservedWidth
    // In landscape, or when no end width is reserved, the bar is width-capped and centered
    // instead of reserving space at the end.
    val centerInsteadOfReserve = isLandscape || endReservedWidth == 0.dp

    val localDensity = LocalDensity.current
    // Keeps the current density but fixes fontScale at 1. Every sp value inside the bar, including
    // the 12.sp labels, therefore renders at the same size whatever the system font scale is, so
    // the bar height stays fixed.
    CompositionLocalProvider(LocalDensity provides Density(localDensity.density, 1f)) {
        Box(
            modifier = modifier.fillMaxWidth(),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // 1. Scrim gradient under the bar
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(120.dp)
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                scrimContainerColor.copy(alpha = 0f),
                                scrimContainerColor,
                            ),
                        ),
                    ),
            )

            // 2. The floating navigation bar
            val barWidthModifier = when {
                // The compact check comes first, so it wins over centering. The bar shrinks to its
                // items' width up to 396dp. The non-compact centered case still fills the
                // available width up to that cap.
                compact -> Modifier.wrapContentWidth().widthIn(max = 396.dp)
                centerInsteadOfReserve -> Modifier.fillMaxWidth().widthIn(max = 396.dp)
                else -> Modifier.fillMaxWidth()
            }
            // With endReservedWidth = 56dp in portrait, the end padding becomes 12 + 56 = 68dp,
            // while the start padding stays at 12dp.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(start = 12.dp, end = 12.dp + resolvedEndReservedWidth)
                    .padding(top = 8.dp, bottom = navBarBottomPadding + 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .then(barWidthModifier),
                    shape = RoundedCornerShape(32.dp),
                    color = containerColor,
                    tonalElevation = 0.dp,
                    shadowElevation = 6.dp,
                    border = null,
                ) {
                    // Compact comes before spread in both of these whens, so passing both flags
                    // behaves the same as compact alone.
                    val rowModifier = when {
                        compact -> {
                            Modifier.padding(horizontal = 8.dp)
                        }
                        spread -> {
                            Modifier.fillMaxWidth().padding(horizontal = 8.dp)
                        }
                        else -> {
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 4.dp)
                        }
                    }
                    val arrangement = when {
                        compact -> Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally)
                        // SpaceBetween pushes the first and last items to the row edges and splits
                        // the leftover width evenly between items.
                        spread -> Arrangement.SpaceBetween
                        else -> Arrangement.spacedBy(3.dp)
                    }
                    Row(
                        modifier = rowModifier,
                        horizontalArrangement = arrangement,
                        verticalAlignment = Alignment.CenterVertically,
                        content = content,
                    )
                }
            }
        }
    }
}

/**
 * Lays out one bar entry as an icon above a single-line label. Which layout it uses depends on
 * selectedContainerColor. When that color is specified, the item is a tab that draws a pill behind
 * itself when selected. When it is Color.Unspecified, the item is a plain button whose width comes
 * from the tight, compact or weight rule.
 */
@Composable
fun RowScope.FloatingBottomBarItem(
    label: String,
    contentColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    selectedContainerColor: Color = Color.Unspecified,
    compact: Boolean = false,
    tight: Boolean = false,
    icon: @Composable ColumnScope.() -> Unit,
) {
    // Both layout branches reuse this body. The icon receives contentColor through
    // LocalContentColor, and the label is set explicitly to the same color.
    val innerContent: @Composable ColumnScope.() -> Unit = {
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            icon()
        }
        Text(
            text = label,
            color = contentColor,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            lineHeight = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = LocalTextStyle.current.merge(
                TextStyle(
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                    lineHeightStyle = LineHeightStyle(
                        alignment = LineHeightStyle.Alignment.Center,
                        trim = LineHeightStyle.Trim.Both,
                    ),
                ),
            ),
        )
    }

    // Color.Unspecified is the default and acts as the switch for the plain-item branch. In that
    // branch the selected flag only changes the label weight.
    if (selectedContainerColor != Color.Unspecified) {
        // Tab whose selected state is highlighted
        val containerShape = RoundedCornerShape(32.dp)

        // The outer box is 56dp tall and centers a 48dp highlight, leaving 4dp above and below the
        // pill.
        Box(
            modifier = modifier
                .then(if (compact) Modifier.wrapContentWidth() else Modifier.weight(1f))
                .height(TabBarItemHeight),
            contentAlignment = Alignment.Center,
        ) {
            // clip comes before background and clickable. This keeps both the selection fill and
            // the ripple inside the rounded shape. The padding is applied after clickable, so it
            // widens the touch area rather than shrinking it.
            Column(
                modifier = Modifier
                    .height(TabBarHighlightHeight)
                    .then(
                        if (compact) Modifier.widthIn(min = TabBarCompactItemWidth)
                        else Modifier.fillMaxWidth(),
                    )
                    .clip(containerShape)
                    .then(
                        if (selected) Modifier.background(selectedContainerColor) else Modifier,
                    )
                    .clickable(onClick = onClick)
                    .then(
                        if (compact) Modifier.padding(horizontal = 16.dp) else Modifier,
                    ),
                verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
                content = innerContent,
            )
        }
    } else {
        // Plain item without a highlight background
        Column(
            modifier = modifier
                .then(
                    if (tight) {
                        // A tight item takes no weight and no minimum width, so it is only as wide
                        // as its content plus 4dp on each side.
                        Modifier
                    } else if (compact) {
                        Modifier.widthIn(min = BottomBarCompactItemWidth)
                    } else {
                        Modifier.weight(1f)
                    },
                )
                .height(BottomBarItemHeight)
                .clip(RoundedCornerShape(24.dp))
                .clickable(onClick = onClick)
                .then(
                    if (tight) Modifier.padding(horizontal = 4.dp) else Modifier,
                ),
            verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = innerContent,
        )
    }
}

/**
 * The tab-style items are 4dp taller than the plain items (56dp against 52dp). A compact tab's
 * minimum width is 72dp, compared with 64dp for a compact plain item.
 */
private val TabBarItemHeight = 56.dp
private val TabBarHighlightHeight = 48.dp
private val TabBarCompactItemWidth = 72.dp
private val BottomBarItemHeight = 52.dp
private val BottomBarCompactItemWidth = 64.dp
