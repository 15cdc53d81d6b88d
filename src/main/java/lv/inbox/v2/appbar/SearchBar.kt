/*
 * Draws a search field that doubles as the title bar, showing the folder or location name until it
 * is focused, with a hamburger button on the left and a search/clear button plus an account avatar
 * on the right, and red dot badges driven by folder recent counts. SearchScreen collects the query
 * from EnvelopeListViewModel, runs onSearchTextChanged whenever it changes and hands it to
 * CustomSearchBar. CustomSearchBar keeps its own copy of the typed text and forwards it through
 * onQueryChange only after 600 ms without further typing. The view model's value comes back in as
 * query and replaces the local text when the two differ. The trailing button either focuses the
 * field to start a search or clears the text, the focus and the search state through
 * onSearchClear.
 */
package lv.inbox.v2.appbar

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.emptyFlow
import lv.inbox.android.avatar.LetterTileProvider
import lv.inbox.mailapp.theme.R
import lv.inbox.mailapp.util.AppConf
import lv.inbox.v2.folderlist.data.FolderViewModel
import lv.inbox.v2.folderlist.datasource.local.blacklistFolderRecent
import lv.inbox.v2.folderlist.model.Folder
import lv.inbox.v2.login.AuthenticationViewModel
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.messagelist.ui.screens.EnvelopeListEvents
import lv.inbox.v2.userdata.data.UserDataViewModel

@Preview
@Composable
fun SearchPreview() {}

/**
 * The caller owns the query: this composable only reports text through onQueryChange and reads it
 * back through query. The modifier parameter is applied to the text field, not to the outer Row.
 */
@Composable
fun CustomSearchBar(
    userDataViewModel: UserDataViewModel,
    folderViewModel: FolderViewModel,
    authenticationViewModel: AuthenticationViewModel,
    activeFolderName: String,
    activeLocationName: String? = null,
    query: String,
    onQueryChange: (String) -> Unit,
    onHamburgerClick: () -> Unit,
    onAccountClick: () -> Unit,
    modifier: Modifier = Modifier,
    onCancelSearch: () -> Unit
) {

    // Used for the folder display name, the avatar URL flow, AppConf and the Coil image requests.
    val context = LocalContext.current

    // --- Hamburger badge: show if any folder has recent > 0, with blacklist filter ---
    val folderListState = folderViewModel.folderListState.value
    // False on an empty folder list; a folder with recent = 3 whose fullname is in
    // blacklistFolderRecent does not light the dot.
    val hamburgerBadge =
        folderListState.folderList.any { folder ->
            folder.recent > 0 && !blacklistFolderRecent.contains(folder.fullname)
        }

    // --- Avatar badge: show if other accounts have recent > 0 ---
    val activeAccount = authenticationViewModel.account
    val foldersRecents = folderListState.foldersRecents
    // With no active account, activeAccount?.name is null, so any folder with recent > 0 and a
    // non-null account lights the dot, including folders of the active account.
    val avatarBadge =
        foldersRecents.any { folder ->
            folder.recent > 0 && folder.account != activeAccount?.name
        }

    // Avatar logic
    val avatarFlow = remember(activeAccount) {
        // Keyed on the account so the flow is built once per account; without remember,
        // collectAsState would get a new flow and resubscribe on every recomposition.
        if (activeAccount != null) {
            userDataViewModel.getAvatarUrlFlow(activeAccount, context)
        } else {
            // An empty flow never emits, so avatarUrl stays at its initial null and the request
            // below falls back to the letter tile.
            emptyFlow()
        }
    }
    val avatarUrl by avatarFlow.collectAsState(initial = null)

    // Null when there is no account; the account name is passed as both arguments to
    // getLetterTile.
    val letterTile = remember(activeAccount?.name) {
        activeAccount?.name?.let { name ->
            val letterTileProvider = LetterTileProvider()
            letterTileProvider.getLetterTile(name, name)
        }
    }

    // FocusRequester to allow programmatically focusing the SearchBar
    val focusRequester = remember { FocusRequester() }
    // FocusManager used to interact with focus (e.g., clearing focus)
    val focusManager = LocalFocusManager.current

    // --- Debounce logic ---
    val internalQueryState = remember { mutableStateOf(query) }
    // The MutableState object is kept alongside the delegated var so onSearchClear, which is
    // outside the composable, can reset the text directly.
    var internalQuery by internalQueryState
    var debouncedQuery by remember { mutableStateOf(query) }

    // When user types, debounce before calling onQueryChange
    LaunchedEffect(internalQuery) {
        // Each change of internalQuery cancels the running effect before its delay ends, so only
        // the last value reaches onQueryChange once typing pauses. For example, typing "a", "ab",
        // "abc" within 600 ms sends only "abc". The effect also runs on first composition, sending
        // the initial query again after 600 ms.
        delay(600) // debounce window
        debouncedQuery = internalQuery
        onQueryChange(debouncedQuery)
    }

    // Sync external query changes (e.g., clear search) to internal
    LaunchedEffect(query) {
        // Equal values are the echo of our own debounced update and are skipped. A different
        // external value, such as "" after a clear, replaces the local text, which restarts the
        // debounce effect and sends that value back through onQueryChange 600 ms later.
        if (internalQuery != query) {
            internalQuery = query
            debouncedQuery = query
        }
    }

    // Track focus state
    val isFocused = remember { mutableStateOf(false) }


    // The SearchBar is wrapped in a Row with padding to allow space around it
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {

        // Main OutlinedTextField styled as a SearchBar with debounce logic
        OutlinedTextField(
            value = internalQuery, // Use internal value for UI
            onValueChange = { internalQuery = it }, // Only update internal state
            modifier = modifier
                .weight(1f)
                .onFocusChanged { isFocused.value = it.isFocused }
                .padding(end = 8.dp)
                .focusRequester(focusRequester) // Attach focus requester
                .onFocusChanged { isFocused.value = it.isFocused }
                .testTag("search_bar_input"),
            placeholder = {
                if (query.isEmpty() && !isFocused.value) {
                    // Show the folder or location name while not searching
                    val displayName = activeLocationName
                        ?: Folder.displayName(activeFolderName, context).substringAfterLast("/")
                    // activeLocationName wins when non-null; otherwise only the part after the
                    // last "/" is shown, so a display name "Work/Reports" shows "Reports", and a
                    // name without "/" is shown whole.
                    Text(displayName)
                } else {
                    // Show the search hint when focused or when a query is active
                    Text("Search...")
                }
            },
            // Hamburger menu button on the left with a badge
            leadingIcon = {
                Box(
                    modifier = Modifier.size(48.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // Focus is cleared after the drawer callback so the field does not keep the
                    // keyboard open behind the drawer.
                    IconButton(
                        onClick = {
                            onHamburgerClick()
                            // Clear focus when navigating away
                            focusManager.clearFocus()
                        },
                        modifier = Modifier
                            .matchParentSize()
                            .testTag("search_bar_menu")
                    ) {
                        Icon(
                            painter = painterResource(id = R.drawable.hamburger_icon),
                            contentDescription = "Menu",
                        )
                    }
                    // An 8 dp dot pinned to the top end of the 48 dp box and pulled 7 dp inward so
                    // it sits on the icon.
                    if (hamburgerBadge) Box(
                        modifier = Modifier
                            .size(8.dp)
                            .align(Alignment.TopEnd)
                            .offset(x = (-7).dp, y = 7.dp) // moves left and down
                            .background(Color(0xFFCC0717), shape = CircleShape)
                    )
                }
            },
            // Search/clear button and avatar as trailing icons
            trailingIcon = {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.End
                ) {
                    // Search icon
                    Box(
                        modifier = Modifier.size(48.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The same test picks both the icon and the action. An empty external
                        // query with an unfocused field means tapping starts a search through
                        // onSearch. Otherwise it clears through onSearchClear. While the field is
                        // focused the button stays in clear mode, even during the 600 ms before
                        // typed text reaches query.
                        IconButton(
                            onClick = { if (query.isEmpty() && !isFocused.value) onSearch(focusRequester, onQueryChange) else onSearchClear(focusManager, onQueryChange, onCancelSearch, internalQueryState) },
                            modifier = Modifier.testTag("search_bar_action")
                        ) {
                            Icon(
                                painter = painterResource(id = if (query.isEmpty() && !isFocused.value) R.drawable.search_icon else R.drawable.close_search_icon),
                                contentDescription = "Search"
                            )
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                    // Avatar icon as rightmost trailing icon with a badge
                    Box(
                        modifier = Modifier.size(48.dp),
                        contentAlignment = Alignment.Center
                    ) {

                        // The letter tile is drawn under the AsyncImage in the same 48 dp circle,
                        // so it shows while the avatar loads or when the request has no data.
                        Image(
                            painter = rememberAsyncImagePainter(model = letterTile),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize() // fill whole Box
                                .clip(CircleShape), // just clip for circle
                            contentScale = ContentScale.Crop // fill and crop to maintain ratio
                        )

                        // The request is rebuilt when avatarUrl or the account's letter tile
                        // changes. With no URL it loads the letter tile instead. The User-Agent
                        // header is sent with the avatar fetch.
                        val imageRequest = remember(avatarUrl, letterTile) {
                            // Created inside remember, so AppConf is built only when avatarUrl or
                            // letterTile changes.
                            val appConf = AppConf(context)
                            ImageRequest.Builder(context)
                                .data(avatarUrl ?: letterTile)
                                .setHeader("User-Agent", appConf.getUA())
                                .crossfade(true)
                                .build()
                        }

                        // The click uses no indication, so there is no ripple; focus is cleared
                        // before onAccountClick so the keyboard closes first.
                        AsyncImage(
                            model = imageRequest, contentDescription = "Avatar", modifier = Modifier
                                .testTag("search_bar_account")
                                .size(48.dp)
                                .clip(CircleShape)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                                ) {
                                    // Clear focus when navigating to profile
                                    focusManager.clearFocus()
                                    onAccountClick()
                                },
                            placeholder = rememberAsyncImagePainter(letterTile),
                            error = rememberAsyncImagePainter(letterTile),

                            )
                        // A 12 dp dot pushed 2 dp right and down, past the top end of the avatar
                        // box.
                        if (avatarBadge) Box(
                            modifier = Modifier
                                .size(12.dp)
                                .align(Alignment.TopEnd)
                                .offset(x = (2).dp, y = (2).dp)
                                .background(Color(0xFFCC0717), shape = CircleShape)
                        )
                    }
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(8.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent
            ),
        )
    }
}

/**
 * Called only when query is empty and the field unfocused, so onQueryChange("") leaves the query
 * unchanged. The focus request flips isFocused, which turns the placeholder into the search hint
 * and the button into clear mode.
 */
private fun onSearch(focusRequester: FocusRequester, onQueryChange: (String) -> Unit) {
    focusRequester.requestFocus() // Focus the search bar when triggered
    // Perform search action (currently just updates query)
    onQueryChange("")
}

/**
 * Clearing focus first makes isFocused false, so the button returns to search mode once the query
 * is empty. The internal text is reset directly so the field empties at once instead of waiting
 * for the external query to sync back. That reset also restarts the debounce, which sends "" once
 * more after 600 ms. onCancelSearch runs last; in SearchScreen it refreshes the envelope list and
 * then calls clearSearch.
 */
private fun onSearchClear(
    focusManager: FocusManager,
    onQueryChange: (String) -> Unit,
    onCancelSearch: () -> Unit,
    internalQuery: MutableState<String>
) {
    focusManager.clearFocus()
    onQueryChange("")
    internalQuery.value = ""
    onCancelSearch()
}

/**
 * Wires CustomSearchBar to the view models. The drawer callback defaults to doing nothing and the
 * folder defaults to Folder.INBOX.
 */
@Composable
fun SearchScreen(
    userDataViewModel: UserDataViewModel,
    folderViewModel: FolderViewModel,
    envelopeListViewModel: EnvelopeListViewModel,
    authenticationViewModel: AuthenticationViewModel,
    activeFolderName: String = Folder.INBOX,
    activeLocationName: String? = null,
    openDrawer: () -> Unit = {},
    onProfileClick: () -> Unit // Callback for profile icon
) {
    // Collect the search query from the ViewModel
    val query by envelopeListViewModel.query.collectAsState()
    // --- Auto-apply search on query change ---
    LaunchedEffect(query) {
        // Runs on first composition and again whenever the collected query changes, including the
        // change back to "" after a clear. activeFolderName is not a key, so a folder change with
        // the same query does not rerun the search.
        envelopeListViewModel.onSearchTextChanged(activeFolderName, query)
    }
    // Render the custom SearchBar and pass query/results logic
    CustomSearchBar(
        userDataViewModel = userDataViewModel,
        folderViewModel = folderViewModel,
        authenticationViewModel = authenticationViewModel,
        activeFolderName = activeFolderName,
        activeLocationName = activeLocationName,
        onHamburgerClick = openDrawer,
        query = query,
        onQueryChange = { envelopeListViewModel.setQuery(it) },
        onAccountClick = onProfileClick,
        onCancelSearch = {
            envelopeListViewModel.onTriggerEnvelopeEvents(
                EnvelopeListEvents.refresh,
                activeFolderName
            )
            envelopeListViewModel.clearSearch()
        }
    )
}
