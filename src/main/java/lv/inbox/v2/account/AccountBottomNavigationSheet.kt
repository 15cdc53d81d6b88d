/*
 * Renders the account management bottom sheet and the pieces it is built from: an account row with
 * avatar, name and address, a storage quota card, menu item rows and a chooser sheet for picking
 * an avatar source. AccountBottomNavigationSheetLayout is the entry point. It refreshes folders
 * and loads user data for the active and other accounts, shows a modal sheet filled by
 * AccountBottomNavigationSheetContent, and opens AvatarSourceChooserSheet through a local flag.
 * Data comes in from view models as flows collected into Compose state, and user actions leave
 * through callbacks. Both sheets first hide their sheet state in a coroutine and only then call
 * their dismiss callback.
 */
package lv.inbox.v2.account

import android.accounts.Account
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import kotlinx.coroutines.launch
import lv.inbox.android.avatar.LetterTileProvider
import lv.inbox.mailapp.R
import lv.inbox.mailapp.theme.JetPackComposeTheme
import lv.inbox.mailapp.theme.LocalAppCustomResources
import lv.inbox.mailapp.util.AppConf
import lv.inbox.v2.folderlist.data.FolderViewModel
import lv.inbox.v2.messagelist.ui.screens.EnvelopeListState
import lv.inbox.v2.prefs.PrefsViewModel
import lv.inbox.v2.rest.UserDataApiService
import lv.inbox.v2.userdata.data.UserDataViewModel

/**
 * Shows one account as a clickable row: a 48dp circular avatar, a red dot when recent is positive,
 * the display name and the account name. Tapping the row calls onAccountSelectClick with this
 * account. Tapping the avatar calls onMediaClick instead, because the avatar has its own clickable
 * handler. Neither handler draws a ripple, since indication is null.
 */
@Composable
fun AccountCard(
    userDataViewModel: UserDataViewModel,
    account: Account,
    themeMode: String,
    recent: Long,
    onMediaSelected: (Uri) -> Unit,
    onShowCameraClick: () -> Unit,
    onAccountSelectClick: (Account) -> Unit,
    onMediaClick: () -> Unit,
    tag: String? = null,
) {
    // The context is needed by both view model flows, by the image request builder and by AppConf
    // for the User-Agent header.
    val context = LocalContext.current

    // Collect user data and avatar URL reactively from repository
    val userData by userDataViewModel.getUserDataFlow(account, context).collectAsState(initial = null)
    // Both flows start as null until their first emission, so on the first frames the name is
    // blank and the image request falls back to the placeholder drawable.
    val avatarUrl by userDataViewModel.getAvatarUrlFlow(account, context).collectAsState(initial = null)
    // The account name serves as the address line, as the letter tile input and inside the avatar
    // cache key.
    val emailAddress = account.name

    // Generate letter tile placeholder
    val letterTileProvider = LetterTileProvider()
    // The placeholder is built from the account name alone, with the same string passed for both
    // arguments. It is drawn under the avatar and reused as the error image.
    val placeholderDrawable = letterTileProvider.getLetterTile(emailAddress, emailAddress)

    // Missing user data, or a missing name part, becomes an empty string, so the concatenation
    // below never contains "null".
    val forename = userData?.forename ?: ""
    val surname = userData?.surname ?: ""
    // trim removes the separating space when a part is empty. With no user data the result is " ",
    // which trims to an empty name line. A forename with an empty surname gives "forename "
    // trimmed to "forename".
    val displayName = "$forename $surname".trim()
    // One key per account, formed by prefixing "avatar_" to the account name, so the cached avatar
    // images of different accounts do not collide.
    val cacheKey = "avatar_${account.name}"
    val isUserUpdatedAvatar = avatarUrl?.startsWith("content://") == true || avatarUrl?.startsWith("file://") == true

    // The request loads the avatar URL, or the letter tile when no URL is known yet. The memory
    // cache key is set only for local URIs. placeholderMemoryCacheKey is always set, so Coil shows
    // any image already cached under that key while a new one loads.
    val request = ImageRequest.Builder(context)
        .data(avatarUrl ?: placeholderDrawable)
        .setHeader("User-Agent", AppConf(context).getUA())
        .apply { if (isUserUpdatedAvatar) memoryCacheKey(cacheKey) } // Add cacheKey for user-updated avatars
        .placeholderMemoryCacheKey(cacheKey)
        .crossfade(true)
        .build()

    // The theme has to wrap the card, because LocalAppCustomResources is read for every colour
    // below.
    JetPackComposeTheme(themeMode) {
        // The outer box paints the sheet's secondary fill behind the row and centres it.
        Box(
            Modifier
                .then(Modifier.clip(RoundedCornerShape(0.dp)))
                .background(color = Color(
                    LocalAppCustomResources.current.lightModeFillSecondary
                ))
            ,
            contentAlignment = Alignment.Center
        ) {
            // The row is padded 16dp on each side. The test tag is applied only when the caller
            // passes one, so untagged cards carry no tag at all.
            Row(
                modifier = Modifier
                    .padding(start = 16.dp, end = 16.dp)
                    .wrapContentHeight()
                    .then(
                        if (tag != null) {
                            // The caller's tag marks the whole row. The avatar gets a derived tag
                            // below.
                            Modifier.testTag(tag)
                        } else Modifier
                    )
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { onAccountSelectClick(account) }
                ,
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Avatar (48dp)
                Box(modifier = Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                    // The letter tile is drawn first, underneath, so the circle is not empty while
                    // the AsyncImage above it is still loading.
                    Image(
                        painter = rememberAsyncImagePainter(placeholderDrawable),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )

                    // The loaded avatar is drawn over the tile and cropped to a circle. If loading
                    // fails, the error painter shows the same letter tile.
                    AsyncImage(
                        model = request,
                        contentDescription = "Avatar",
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .then(
                                if (tag != null) {
                                    // The avatar tag is the row tag plus a suffix: a row tag of
                                    // "acc" gives "acc_avatar".
                                    Modifier.testTag(tag + "_avatar")
                                } else Modifier
                            )
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) { onMediaClick() }
                        ,
                        error = rememberAsyncImagePainter(placeholderDrawable),
                        contentScale = ContentScale.Crop
                        )

                    // Overlay indicator (top end)
                    if (recent > 0L) {
                        // A 12dp red dot aligned to the avatar's top end and shifted 2dp right and
                        // 2dp down. It appears only when recent is above zero, so zero or negative
                        // values hide it.
                        Box(
                            modifier = Modifier
                                .size(12.dp)
                                .align(Alignment.TopEnd)
                                .offset(x = 2.dp, y = 2.dp)
                                .background(Color(0xFFCC0717), CircleShape)
                        )
                    }
                }

                // Name + email
                Column(
                    modifier = Modifier
                        .padding(start = 12.dp)
                        .weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // First line - Display name
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The name takes the remaining width and is cut with an ellipsis on one
                        // line. It stays empty until user data with a name arrives.
                        Text(
                            modifier = Modifier
                                .wrapContentWidth(Alignment.Start)
                                .padding(start = 4.dp)
                                .weight(1f),
                            text = displayName,
                            style = TextStyle(
                                fontSize = 16.sp,
                                lineHeight = 21.sp,
                                fontFamily = FontFamily.Default,
                                fontWeight = FontWeight(400),
                                color = Color(
                                    LocalAppCustomResources.current.lightModeLabelPrimary
                                ),
                                letterSpacing = 0.02.sp,
                            ),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }

                    // Spacer
                    Spacer(modifier = Modifier.height(4.dp))

                    // Second line - Email address
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The address uses the same text metrics as the name, but in the secondary
                        // label colour.
                        Text(
                            modifier = Modifier
                                .wrapContentWidth(Alignment.Start)
                                .padding(start = 4.dp)
                                .weight(1f),
                            text = emailAddress,
                            style = TextStyle(
                                color = Color(
                                    LocalAppCustomResources.current.lightModeLabelSecondary
                                ),
                                fontSize = 16.sp,
                                lineHeight = 21.sp,
                                fontFamily = FontFamily.Default,
                                fontWeight = FontWeight(400),
                                letterSpacing = 0.02.sp,
                            ),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}

/**
 * Formats file size in bytes into a human-readable string with a whole number (e.g., "1 MB")
 */
fun formatSize(bytes: Long): String {
    // Values below 1024 are returned unchanged in bytes. This also covers zero and negative input,
    // for example -5 gives "-5 B".
    if (bytes < 1024) return "$bytes B"
    // The index into this array counts how many times the value was divided by 1024.
    val units = arrayOf("B", "KB", "MB", "GB", "TB", "PB")
    var size = bytes.toDouble()
    var unitIndex = 0
    // The loop stops when the value drops below 1024 or when PB is reached. Very large values stay
    // in PB, even if the number shown is 1024 or more.
    while (size >= 1024 && unitIndex < units.lastIndex) {
        size /= 1024
        unitIndex++
    }
    // toLong truncates instead of rounding. For example, 1536 bytes becomes 1.5 and prints as "1
    // KB", and 1,610,612,736 bytes becomes 1.5 GB and prints as "1 GB".
    return String.format("%d %s", size.toLong(), units[unitIndex])
}

/**
 * Shows storage usage as a bar with a percentage and a total size. It shows a premium label when
 * Mail Plus is active, and otherwise a purchase button that calls onPurchaseClick. Quota values
 * come from quotaViewModel.quotaState. Before a result exists, the bar is hidden and both labels
 * show "-".
 */
@Composable
fun UserQuotaCard(
    userData: UserDataApiService.Companion.UserData,
    quotaViewModel: PrefsViewModel,
    onPurchaseClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Collecting the state means this card recomposes whenever the view model publishes a new
    // quota result.
    val quotaState = quotaViewModel.quotaState.collectAsState()
    // This single flag decides between the premium label and the purchase button.
    val isMailPlus = UserDataApiService.Companion.UserData.isMailPlusActive(userData.activeTransaction)
    // This stays nullable on purpose: null hides the progress bar and turns the percentage label
    // into a dash.
    val percent = quotaState.value?.result?.percentUsed
    // The non-null copy defaults to 0, so the 95% check below is false until a result is loaded.
    val percentUsed = quotaState.value?.result?.percentUsed ?: 0
    // Quota counts as exceeded from 95% usage
    val exceedQuotasLimit = percentUsed >= 95

    // The card is inset 16dp horizontally and 8dp from the top, and filled with the theme's
    // selected message colour.
    Card(
        modifier = modifier
            .fillMaxWidth()

            .padding(start = 16.dp, end = 16.dp, top = 8.dp),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color(LocalAppCustomResources.current.messageListSelected)),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        // Storage information section
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 lets the text column take all width not used by the purchase button. With
            // Mail Plus active there is no button, so the column fills the row.
            Column(
                modifier = Modifier
                    .weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Premium label (if active)
                if (isMailPlus) {
                    // SpaceBetween has one child here, so the label sits at the start of the row.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The label text comes from string resources, so it follows the app
                        // locale.
                        Text(
                            text = stringResource(R.string.premium),
                            style = TextStyle(
                                color = Color(LocalAppCustomResources.current.lightModeLabelPrimary),
                                fontSize = 14.sp,
                                lineHeight = 16.sp,
                                fontFamily = FontFamily.Default,
                                fontWeight = FontWeight(600),
                                letterSpacing = 0.03.sp,
                            )
                        )
                    }
                }

                // Space before progress indicator
                Spacer(modifier = Modifier.height(4.dp))

                // Storage progress indicator
                if (percent != null) {
                    // The progress lambda maps a whole percentage to a fraction, for example 42
                    // becomes 0.42. The bar turns red at 95% and above. A zero gap and an empty
                    // stop indicator draw it as one plain bar.
                    LinearProgressIndicator(
                        progress = { percent / 100f },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp),
                        color = if (exceedQuotasLimit) Color(0xFFCC0717) else Color(LocalAppCustomResources.current.lightModeLabelPrimary),
                        trackColor = Color(0xFFC7C7C8),
                        gapSize = 0.dp,
                        drawStopIndicator = {},
                    )
                }

                // Space after progress indicator
                Spacer(modifier = Modifier.height(4.dp))

                // Storage statistics row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Percentage label: a dash until the quota result is loaded, as the total
                    Text(
                        text = percent?.let { "$it%" } ?: "-",
                        style = TextStyle(
                            color = Color(LocalAppCustomResources.current.lightModeLabelPrimary),
                            fontSize = 12.sp,
                            lineHeight = 14.sp,
                            fontFamily = FontFamily.Default,
                            fontWeight = FontWeight(500),
                            letterSpacing = 0.02.sp,
                        )
                    )

                    // The total is formatted through formatSize, so the quota value is treated as
                    // bytes. A quota of 1,073,741,824 shows "1 GB", and a missing result shows
                    // "-".
                    val quota = quotaState.value?.result?.let { formatSize(it.quota) } ?: "-"

                    // Total storage label
                    Text(
                        text = quota,
                        style = TextStyle(
                            color = Color(0xFF8D8D93),
                            textAlign = TextAlign.Right,
                            fontSize = 12.sp,
                            lineHeight = 14.sp,
                            fontFamily = FontFamily.Default,
                            fontWeight = FontWeight(400),
                            letterSpacing = 0.02.sp,
                        )
                    )
                }
            }

            // Purchase button (only shown without an active Mail Plus subscription)
            if (!isMailPlus) {
                // Space before button
                Spacer(modifier = Modifier.width(16.dp))

                // The purchase button turns red once usage reaches 95%, and is blue otherwise. The
                // container content colour is overridden by the Text's explicit white colour. The
                // fixed test tag lets UI tests find the upgrade button.
                Button(
                    onClick = { onPurchaseClick() },
                    modifier = Modifier
                        .height(40.dp)
                        .testTag("account_sheet_quota_upgrade"),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (exceedQuotasLimit) Color(0xFFCC0717) else Color(0xFF007AFF),
                        contentColor = Color(0xFF007AFF)
                    )
                ) {
                    // Button text
                    Text(
                        text = "Get inbox Plus",
                        color = Color.White,
                        style = TextStyle(
                            fontSize = 14.sp,
                            fontFamily = FontFamily.Default,
                            fontWeight = FontWeight(400),
                            letterSpacing = 0.02.sp,
                        )
                    )
                }
            }
        }
    }
}


/**
 * Preview of the theme shell only; it draws nothing inside the theme.
 */
@Composable
@Preview
fun AccountBottomNavigationSheetLayoutPreview() {
    // Preview layout shell without requiring ViewModels.
    JetPackComposeTheme(themeMode = "light") {
    }
}

/**
 * Composable function that renders the account management bottom navigation sheet.
 * Uses ViewModels for data management and handles account switching, user data loading, and folder updates.
 *
 * @param userDataViewModel ViewModel for managing user data and avatars
 * @param quotaViewModel ViewModel for managing quota information
 * @param themeMode Theme mode for styling (light/dark)
 * @param folderViewModel ViewModel for managing folder data
 * @param envelopeListState Current state of the envelope list
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
fun AccountBottomNavigationSheetLayout(
    userDataViewModel: UserDataViewModel,
    quotaViewModel: PrefsViewModel,
    themeMode: String,
    folderViewModel: FolderViewModel,
    envelopeListState: EnvelopeListState,
    onBackClick: () -> Unit,
    onMediaSelected: (Uri?) -> Unit,
    onShowCameraClick: () -> Unit,
    onAddAccountClick: () -> Unit,
    onAccountSwitchClick: (Account) -> Unit,
    onLogOut: () -> Unit,
    onPurchaseClick: () -> Unit,
) {
    // Everything, including the avatar chooser, sits inside one theme instance driven by
    // themeMode.
    JetPackComposeTheme(themeMode = themeMode) {
        // This scope runs sheetState.hide() from the dismiss callback, which is not a coroutine
        // itself.
        val coroutineScope = rememberCoroutineScope()
        // Skipping the partially expanded state makes the sheet open straight to full height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        val context = LocalContext.current
        // The chooser flag is local to this composition. The sheet content sets it to true, and
        // every chooser callback sets it back to false.
        var showAvatarSheet by remember { mutableStateOf(false) }


        // Load folders from server when sheet opens
        LaunchedEffect(Unit) {
            // With the Unit key, refreshFolders runs once each time this layout enters
            // composition, not on recomposition.
            refreshFolders(folderViewModel)
        }

        // Read the current folders from folderListState
        val foldersRecents = folderViewModel.folderListState.value.foldersRecents

        // The active account decides whether the sheet is drawn at all.
        val currentActive = envelopeListState.activeAccount
        // With no active account, onBackClick is called once from an effect instead of during
        // composition, and the sheet below is skipped.
        if (currentActive == null) {
            // If no active account is available, close the sheet immediately to avoid a blank UI
            LaunchedEffect(Unit) { onBackClick() }
        }

        // Load accounts when envelope state changes
        val otherAccounts: List<Account> = envelopeListState.otherAccountsList
        // The keys are account names rather than Account objects. The load reruns only when the
        // active name or the list of other names changes, including their order. It also runs when
        // currentActive is null.
        LaunchedEffect(currentActive?.name, otherAccounts.map { it.name }) {
            // loadUserData receives the nullable active account together with the other accounts,
            // the view model and the context.
            loadUserData(currentActive, otherAccounts, userDataViewModel, context)
        }

        // Render the sheet only when we have an active account. This centralizes the null check
        // so other call sites cannot forget to guard `activeAccount`.
        if (currentActive != null) {
             // On dismiss, the sheet animates closed first. invokeOnCompletion then calls
             // onBackClick after hide finishes, and it does so even if the hide coroutine is
             // cancelled. testTagsAsResourceId exposes the test tags inside the sheet as resource
             // ids.
             ModalBottomSheet(
                 onDismissRequest = {
                     coroutineScope.launch { sheetState.hide() }.invokeOnCompletion { onBackClick() }
                 },
                 modifier = Modifier.semantics(
                     mergeDescendants = false,
                     properties = { testTagsAsResourceId = true }
                 ),
                 sheetState = sheetState,
                 containerColor = Color(LocalAppCustomResources.current.lightModeFillSecondary),
                 scrimColor = Color.Black.copy(alpha = 0.5f)
             ) {
                 // A content object is built with all data and callbacks, and its Content
                 // composable runs with that object as receiver. onShowAvatarSheet flips the local
                 // flag, so the chooser appears above this sheet.
                 with(AccountBottomNavigationSheetContent(
                     userDataViewModel = userDataViewModel,
                     activeAccount = currentActive,
                     context = context,
                     foldersRecents = foldersRecents,
                     themeMode = themeMode,
                     onMediaSelected = onMediaSelected,
                     onBackClick = onBackClick,
                     onShowCameraClick = onShowCameraClick,
                     quotaViewModel = quotaViewModel,
                     onPurchaseClick = onPurchaseClick,
                     otherAccounts = otherAccounts,
                     onAddAccountClick = onAddAccountClick,
                     onLogOut = onLogOut,
                     onShowAvatarSheet = { showAvatarSheet = true },
                     onAccountSwitchClick = onAccountSwitchClick
                 )) { Content() }
             }
         }

        // Avatar source chooser
        if (showAvatarSheet) {
            // Each chooser callback forwards to the caller first and then clears the flag, which
            // removes the chooser from composition.
            AvatarSourceChooserSheet(
                themeMode = themeMode,
                onDismiss = { showAvatarSheet = false },
                onShowCameraClick = {
                    onShowCameraClick();
                    showAvatarSheet = false },
                onMediaSelected = { uri -> onMediaSelected(uri); showAvatarSheet = false }
            )
        }
    }
}

/**
 * Composable function that renders a menu item in the account sheet.
 * Displays an icon (optional) and text label with consistent styling.
 *
 * @param onClick Callback when menu item is clicked
 * @param textResource String resource ID for the menu item text
 * @param painterResource Drawable resource ID for the icon (0 for no icon)
 * @param modifier Modifier for styling the menu item
 */
@Composable
fun AccountMenu(
    onClick: () -> Unit,
    textResource: Int,
    painterResource: Int,
    modifier: Modifier = Modifier
) {
    // The whole 44dp card is clickable and calls onClick. RectangleShape keeps the rows
    // square-cornered so they stack flush.
    Card(
        modifier = modifier
            .padding(horizontal = 16.dp)
            .height(44.dp)
            .clickable { onClick() },
        shape = RectangleShape
    ) {
        // The row fills the card, takes the secondary fill colour and pads its content 16dp on
        // each side.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(color = Color(LocalAppCustomResources.current.lightModeFillSecondary))
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Icon (24dp wide) - centered vertically and horizontally
            if (painterResource != 0) {
                // A resource id of 0 means no icon. In that case the text starts right after its
                // own 16dp start padding, with no 24dp icon slot before it.
                Box(
                    modifier = Modifier
                        .width(24.dp)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon is fitted into a 24dp square and centred vertically in the row.
                    Image(
                        painter = painterResource(id = painterResource),
                        contentDescription = "Add icon",
                        modifier = Modifier.size(24.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }

            // Text label
            Text(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp, bottom = 2.dp),
                text = stringResource(textResource),
                style = TextStyle(
                    color = Color(LocalAppCustomResources.current.lightModeLabelPrimary),
                    fontSize = 16.sp,
                    lineHeight = 21.sp,
                    fontFamily = FontFamily.Default,
                    fontWeight = FontWeight(400),
                    letterSpacing = 0.02.sp,
                )
            )
        }
    }
}

/**
 * Modal sheet that lets the user take a photo or pick an image for the avatar. It opens itself on
 * first composition. Its content receives the camera callback and a photo picker launcher.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
fun AvatarSourceChooserSheet(
    themeMode: String,
    onDismiss: () -> Unit,
    onShowCameraClick: () -> Unit,
    onMediaSelected: (Uri) -> Unit,
) {
    // Skipping the partial state makes show() expand the sheet fully.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This scope hides the sheet before onDismiss runs.
    val scope = rememberCoroutineScope()
    // The system photo picker returns a URI or null. A picked image goes to onMediaSelected. A
    // null result, such as a cancelled pick, calls onDismiss, so the chooser closes in both cases.
    val photoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? ->
        if (uri != null) {
            onMediaSelected(uri)
        } else {
            onDismiss()
        }
    }

    // show() is called once when the chooser enters composition, which animates the sheet in.
    LaunchedEffect(Unit) {
        sheetState.show()
    }

    // The chooser applies its own theme, so it renders correctly wherever it is placed.
    JetPackComposeTheme(themeMode = themeMode) {
        // Dismissing waits for the hide animation, then calls onDismiss, even if that coroutine is
        // cancelled.
        ModalBottomSheet(
            onDismissRequest = { scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() } },
            modifier = Modifier.semantics(
                mergeDescendants = false,
                properties = { testTagsAsResourceId = true }
            ),
            sheetState = sheetState,
            containerColor = Color(LocalAppCustomResources.current.lightModeFillSecondary),
            scrimColor = Color.Black.copy(alpha = 0.5f)
        ) {
            // The content object only gets the camera callback and the launcher. Selection results
            // come back through the launcher callback above.
            with(AvatarSourceChooserContent(
                onShowCameraClick = onShowCameraClick,
                photoPickerLauncher = photoPickerLauncher,
            )) { Content() }
        }
    }
}

/**
 * Empty preview that renders nothing.
 */
@Composable
@Preview
fun ProgressCardPreview() {
}
