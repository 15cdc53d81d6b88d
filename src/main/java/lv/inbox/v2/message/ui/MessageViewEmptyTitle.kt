/*
 * Provides a shared title slot that draws nothing, leaving the title empty.
 */
package lv.inbox.v2.message.ui

import androidx.compose.runtime.Composable

internal val MessageViewEmptyTitle: @Composable () -> Unit = {}
