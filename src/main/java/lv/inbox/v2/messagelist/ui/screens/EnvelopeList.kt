package lv.inbox.v2.messagelist.ui.screens

import android.annotation.SuppressLint
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.DismissDirection
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import lv.inbox.v2.labels.data.server.LabelsViewModel
import lv.inbox.v2.messagelist.banner.MessageListBannerViewModel
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.messagelist.model.EnvelopeModel

/**
 * Fraction of the screen width a swipe must travel to count as intentional.
 */
internal const val SWIPE_DISMISS_THRESHOLD = 0.5f
/**
 * Lower bound on that distance for narrow screens.
 */
private val MIN_INTENTIONAL_SWIPE_DISTANCE = 80.dp

/**
 * Dismiss background for the envelope list swipe actions.
 * - StartToEnd (left-to-right): blue check
 * - EndToStart (right-to-left): red trash
 */
@Composable
fun DismissBackground(direction: DismissDirection) {
    val color =
        when (direction) {
            DismissDirection.StartToEnd -> Color(0xFF3478F6) // Blue
            DismissDirection.EndToStart -> Color(0xFFEB4D3D) // Red
        }
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(color)
                .padding(horizontal = 20.dp),
        contentAlignment =
            if (direction == DismissDirection.StartToEnd) Alignment.CenterStart else Alignment.CenterEnd,
    ) {
        Icon(
            imageVector =
                if (direction == DismissDirection.StartToEnd) Icons.Filled.Check else Icons.Filled.Delete,
            contentDescription = null,
            tint = Color.White,
        )
    }
}

@SuppressLint("SuspiciousIndentation")
@Composable
fun EnvelopeList(
    compactMode: Boolean,
    messageListLeadingStyle: String,
    labelsViewModel: LabelsViewModel,
    messageListBannerViewModel: MessageListBannerViewModel,
    envelopeListViewModel: EnvelopeListViewModel,
    selectedFolderForSync: String,
    onMessageClick: (EnvelopeModel) -> Unit,
    selected: (Long) -> Unit,
    onDeleteClick: (Long) -> Unit,
    onReadUnreadClick: (Long, Boolean) -> Unit,
    onSwipeToRefresh: () -> Unit,
) {
    // ============= FOLDER SWITCH DETECTION =============
    // Detect when folder has changed - we track the current folder to detect changes
    var lastSelectedFolder by remember { mutableStateOf(selectedFolderForSync) }
    var isFolderSwitching by remember { mutableStateOf(false) }
    // Stays 0 until the first switch. It is only read while isFolderSwitching is true, and both
    // are always set together.
    var folderSwitchTimestamp by remember { mutableLongStateOf(0L) }

    // Detect folder change and set switching state immediately
    if (lastSelectedFolder != selectedFolderForSync) {
        lastSelectedFolder = selectedFolderForSync
        isFolderSwitching = true
        folderSwitchTimestamp = System.currentTimeMillis()
    }

    // ============= END FOLDER SWITCH DETECTION =============

    // Initial composition delay to ensure UI is ready before showing empty state
    var isInitialComposition by remember { mutableStateOf(true) }
    // The effect is keyed on Unit, so it runs once per entry into composition. The data effect
    // below may clear the flag sooner.
    LaunchedEffect(Unit) {
        if (isInitialComposition) {
            // Short delay to let initial composition settle
            delay(50)
            isInitialComposition = false
        }
    }

    // Initialize the envelope list ViewModel for the current folder
    LaunchedEffect(Unit) {
        // This runs once, with the folder at first composition. Later folder changes reach the
        // ViewModel only through setActiveFolder.
        envelopeListViewModel.ensureInitialized(selectedFolderForSync, "envelope_list_compose")
    }

    // Update active folder when it changes
    LaunchedEffect(selectedFolderForSync) {
        envelopeListViewModel.setActiveFolder(selectedFolderForSync)
    }

    // selectedLabel is collected but not used in UI
    labelsViewModel.selectedLabel.collectAsState()
    val labelListState by labelsViewModel.labelsListState.collectAsState()
    // UI observes envelope list state from the ViewModel.
    val envelopeListState = envelopeListViewModel.envelopeListState.collectAsState()
    val envelopeList = envelopeListState.value.envelopeList
    val isSearching = envelopeListState.value.isSearching

    // When a search is active this list is the full global result set, so show it
    // as-is. Otherwise show only the current folder's envelopes, matched on the folder field.
    val displayedEnvelopes =
        remember(envelopeList, isSearching, selectedFolderForSync) {
            if (isSearching) {
                envelopeList
            } else {
                envelopeList.filter { it.folder == selectedFolderForSync }
            }
        }

    val selectedEnvelopesUidList = envelopeListState.value.selectedEnvelopesUidList
    val isLoading = envelopeListState.value.isLoading

    // Reset folder switching state when data arrives for the new folder
    // CRITICAL: Use displayedEnvelopes instead of envelopeList (which contains other folders)
    LaunchedEffect(displayedEnvelopes, selectedFolderForSync, isLoading) {
        // Only this folder's envelopes end the switch. Items from other folders already in the
        // state would otherwise hide the spinner before the new folder loads.
        if (displayedEnvelopes.isNotEmpty()) {
            // Data arrived for this folder - no longer switching
            isFolderSwitching = false
            isInitialComposition = false // Data loaded, composition complete
        } else if (displayedEnvelopes.isEmpty() && !isLoading && isFolderSwitching) {
            // Folder has no emails - delay to confirm it's an empty folder vs still loading
            val elapsed = System.currentTimeMillis() - folderSwitchTimestamp
            // A switch to an empty folder keeps the spinner for at least 2.5 s in total. If 800 ms
            // have passed, this waits 1700 ms more. If envelopes arrive during the wait, the
            // effect restarts and cancels the delay.
            val minSwitchDelay = 2500L // 2.5 s minimum switch duration
            if (elapsed < minSwitchDelay) {
                delay(minSwitchDelay - elapsed)
            }
            isFolderSwitching = false
        }
    }

    // Show loading state:
    // - During initial composition
    // - During folder switch until data arrives
    // - If envelopes are loading
    if (isInitialComposition || isFolderSwitching || (displayedEnvelopes.isEmpty() && isLoading)) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.testTag("envelope_list_loading"),
            )
        }
    } else if (displayedEnvelopes.isEmpty()) {
        EmptyStateScreen()
    } else {
        // The refresh indicator follows isLoading, so it stays up until the ViewModel finishes
        // loading.
        val swipeRefreshState = rememberSwipeRefreshState(isLoading)
        val context = LocalContext.current
        val haptic = LocalHapticFeedback.current
        // Minimum intentional swipe distance: half the screen width, but at least MIN_INTENTIONAL_SWIPE_DISTANCE.
        val density = LocalDensity.current
        val configuration = LocalConfiguration.current
        // Half the screen width, with an 80 dp floor. A 400 dp screen gives 200 dp, which is 400
        // px at density 2.0. The floor only applies below 160 dp of width.
        val minIntentionalSwipeDistancePx =
            remember(density, configuration.screenWidthDp) {
                with(density) {
                    val distanceBasedValue =
                        configuration.screenWidthDp.dp.toPx() * SWIPE_DISMISS_THRESHOLD
                    distanceBasedValue.coerceAtLeast(MIN_INTENTIONAL_SWIPE_DISTANCE.toPx())
                }
            }

        // Include selectedFolderForSync in the inputs to ensure saved scroll position is per-folder (inbox vs trash vs sent)
        // This prevents scroll position from moving from inbox to trash and vice versa
        val lazyColumnListState =
            rememberSaveable(
                selectedFolderForSync,
                saver = LazyListState.Saver,
            ) {
                LazyListState()
            }

        // Promotion state for banner display
        val messageListBannerViewModelState = messageListBannerViewModel.promotionState

        // Listen for single-message reload requests and scoped envelope reloads
        LaunchedEffect(Unit) {
            // Keyed on Unit, so it collects for as long as the list branch is composed. Switching
            // to the spinner or the empty state cancels it.
            envelopeListViewModel.shouldReloadList.collect { type ->
                when (type) {
                    is ReloadType.SingleMessage -> {
                        val uid = type.uid
                        // Reads the ViewModel's current full list at event time rather than
                        // displayedEnvelopes, which this long-lived coroutine captured when it
                        // launched.
                        val existingIndex =
                            envelopeListViewModel.envelopeListState.value.envelopeList
                                .indexOfFirst { envelope ->
                                    envelope.msguid ==
                                        uid
                                }

                        if (existingIndex >= 0) {
                            val firstVisibleIndex = lazyColumnListState.firstVisibleItemIndex
                            val isTopVisible = firstVisibleIndex == 0
                            // Only auto-scroll to top if the user is already at the top AND is
                            // not mid-swipe.
                            val isMidSwipe = lazyColumnListState.isScrollInProgress || isActiveSwipeDragging
                            // Scrolls to the first item only when the user is already at the top,
                            // so the reloaded top message stays in view. A reader further down the
                            // list is not moved.
                            if (isTopVisible && !isMidSwipe) {
                                lazyColumnListState.scrollToItem(0)
                            }
                        }
                    }

                    is ReloadType.AllMessages -> {
                        // Pull-to-refresh: check server for new mail
                        labelsViewModel.loadFreshLabels()
                        // Load envelope metadata in batches, do NOT auto-download full emails.
                        envelopeListViewModel.triggerEnvelopeLoading(
                            selectedFolderForSync,
                            forceLoadMore = true,
                        )
                    }

                    is ReloadType.FirstMessageOnly -> {
                        // Nothing to do - the list is already up to date
                    }
                }
            }
        }

        // Scroll first item into view after restore from background
        LaunchedEffect(envelopeListState.value.shouldScrollToTopAfterRestore) {
            // The flag is cleared after scrolling, so recomposition does not scroll again. A later
            // true value changes the key and fires again.
            if (envelopeListState.value.shouldScrollToTopAfterRestore) {
                lazyColumnListState.scrollToItem(0)
                envelopeListViewModel.clearRestoreScrollFlag()
            }
        }

        // Scroll to top when the state requests it
        LaunchedEffect(envelopeListState.value.shouldScrollToTop) {
            if (envelopeListState.value.shouldScrollToTop) {
                lazyColumnListState.scrollToItem(0)
                envelopeListViewModel.clearScrollToTopFlag()
            }
        }

        // Lazy metadata loading: "load older" triggers only when the user is reading near the END of the list.
        val isNearListEnd =
            remember(lazyColumnListState) {
                derivedStateOf {
                    val layoutInfo = lazyColumnListState.layoutInfo
                    // If nothing is visible, the last index counts as 0.
                    val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                    val total = layoutInfo.totalItemsCount
                    // Lists of 10 or fewer items never count as near the end. At 50 items, the end
                    // zone starts at index 20. At 11 to 30 items, it is always true.
                    if (total <= 10) {
                        return@derivedStateOf false
                    }
                    // Near end: the last 30 items of the list.
                    lastVisible >= (total - 30)
                }
            }

        // Pagination guardrails: the flow reads the latest state and size through updated-state holders.
        val latestEnvelopeListState =
            rememberUpdatedState(envelopeListState.value)
        val latestEnvelopeListSize = rememberUpdatedState(displayedEnvelopes.size)
        LaunchedEffect(lazyColumnListState) {
            // distinctUntilChanged limits the calls to changes of (searching, size, near end), not
            // every scroll frame. If the size grows while still near the end, that counts as a
            // change and requests another page.
            snapshotFlow {
                val isSearchingNow = latestEnvelopeListState.value.isSearching
                Triple(isSearchingNow, latestEnvelopeListSize.value, isNearListEnd.value)
            }
                .distinctUntilChanged()
                .collect { (isSearchingNow, sizeNow, nearEnd) ->
                    // No paging while search results are shown.
                    if (isSearchingNow) return@collect
                    // An empty list or an active search never asks for older messages.
                    if (sizeNow <= 0) return@collect
                    if (!nearEnd) return@collect

                    // Load older only when the user is near the end of the list, not while mid-list.
                    envelopeListViewModel.notifyListMostlyAtLatestMessages(selectedFolderForSync)
                }
        }

        // On resume, when the list is at the top and not searching, sync the current folder.
        val lifecycleOwner = LocalLifecycleOwner.current
        // Keyed on the folder, so the observer syncs the folder that is current. A folder change
        // removes the old observer and registers a new one.
        DisposableEffect(lifecycleOwner, selectedFolderForSync) {
            val observer =
                LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME) {
                        // "Top" means the first item is scrolled by less than 100 px.
                        val isTopVisible =
                            lazyColumnListState.firstVisibleItemIndex == 0 &&
                                lazyColumnListState.firstVisibleItemScrollOffset < 100
                        // Read from the ViewModel when the event fires, because the observer
                        // lambda outlives the composition that created it.
                        val isSearching = envelopeListViewModel.envelopeListState.value.isSearching
                        if (isTopVisible && !isSearching) {
                            envelopeListViewModel.syncOnResume(selectedFolderForSync, "list_on_resume_top")
                        }
                    }
                }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
            }
        }

        SwipeRefresh(
            state = swipeRefreshState,
            onRefresh = onSwipeToRefresh,
            modifier = Modifier.testTag("envelope_list_refresh"),
        ) {
            LazyColumn(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTag("envelope_list"),
                state = lazyColumnListState,
                contentPadding = PaddingValues(bottom = 120.dp),
                content = {
                    envelopeListItems(
                        envelopeList = displayedEnvelopes,
                        selectedEnvelopesUidList = selectedEnvelopesUidList,
                        selectedFolderForSync = selectedFolderForSync,
                        labelListState = labelListState,
                        context = context,
                        minIntentionalSwipeDistancePx = minIntentionalSwipeDistancePx,
                        haptic = haptic,
                        onReadUnreadClick = onReadUnreadClick,
                        onDeleteClick = onDeleteClick,
                        compactMode = compactMode,
                        messageEnvelopeListLeading = messageListLeadingStyle,
                        selected = selected,
                        onMessageClick = onMessageClick,
                        messageListBannerViewModelState = messageListBannerViewModelState,
                        envelopeListState = envelopeListState,
                    )
                },
            )
        }
    }
}
