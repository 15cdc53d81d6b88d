package lv.inbox.v2.message.ui

import android.annotation.SuppressLint
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import kotlinx.coroutines.launch
import lv.inbox.mailapp.R
import lv.inbox.mailapp.theme.LocalAppCustomResources
import lv.inbox.mailapp.util.AndroidUtils
import lv.inbox.v2.folderlist.data.FolderViewModel
import lv.inbox.v2.labels.data.LabelsListState
import lv.inbox.v2.labels.data.UserLabel
import lv.inbox.v2.message.data.MessageViewModel
import lv.inbox.v2.message.model.Attachment
import lv.inbox.v2.message.model.Message
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.messagelist.model.EmailAddress
import lv.inbox.v2.messagelist.model.EnvelopeModel
import lv.inbox.v2.proxy.ProxyLinkSheet

/**
 * The open message: header (subject, addresses with their menu, date), attachments, the body in a
 * WebView whose links open through the link proxy, and MessageBottomBar. message is null while
 * it loads; errorText tells why loading failed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageViewLayout(
    envelope: EnvelopeModel,
    message: Message?,
    errorText: String?,
    themeMode: String,
    labelsListState: LabelsListState,
    folderViewModel: FolderViewModel,
    envelopeViewModel: EnvelopeListViewModel,
    messageViewModel: MessageViewModel,
    navController: NavController,
    showRemoteImagesMenuItem: Boolean,
    onShowRemoteImagesClick: () -> Unit,
    onReplyClick: (Message) -> Unit,
    onReplyAllClick: (Message) -> Unit,
    onForwardClick: (Message) -> Unit,
    onDeleteClick: () -> Unit,
    onLabelMarkAsClick: (EnvelopeModel, UserLabel) -> Unit,
    onTranslateClick: (String) -> Unit,
    onSubscriptionDialogClick: () -> Unit,
    onSearch: (EmailAddress) -> Unit,
    onSend: (EmailAddress) -> Unit,
) {
    val context = LocalContext.current
    val colors = LocalAppCustomResources.current
    val clickedUrl = remember { mutableStateOf<String?>(null) }
    val showProxySheet = remember { mutableStateOf(false) }
    val rememberedAttachment = remember { mutableStateOf<Attachment?>(null) }
    val showAttachmentSheet = remember { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    LaunchedEffect(messageViewModel) {
        launch { messageViewModel.downloadedFile.collect(DownloadedFileCollector(context)) }
        messageViewModel.attachmentOpenRequest.collect(AttachmentOpenCollector(context))
    }

    Scaffold(
        modifier = Modifier.testTag("message_view"),
        topBar = {
            TopAppBar(
                title = MessageViewEmptyTitle,
                navigationIcon = {
                    IconButton(
                        onClick = { navController.navigateUp() },
                        modifier = Modifier.testTag("message_back"),
                    ) { MessageViewBackIcon() }
                },
                actions = { MessageViewNoActions() },
            )
        },
        bottomBar = {
            MessageBottomBar(
                message = message,
                envelope = envelope,
                labelsListState = labelsListState,
                themeMode = themeMode,
                folderViewModel = folderViewModel,
                envelopeViewModel = envelopeViewModel,
                messageViewModel = messageViewModel,
                navController = navController,
                onForwardClick = onForwardClick,
                onReplyClick = onReplyClick,
                onReplyAllClick = onReplyAllClick,
                onDeleteClick = onDeleteClick,
                onLabelMarkAsClick = onLabelMarkAsClick,
                onTranslateClick = onTranslateClick,
                onSubscriptionDialogClick = onSubscriptionDialogClick,
                showRemoteImagesMenuItem = showRemoteImagesMenuItem,
                onShowRemoteImagesClick = onShowRemoteImagesClick,
            )
        },
        floatingActionButton = MessageViewNoFloatingButton,
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            Text(
                text = (message?.subject ?: envelope.subject).takeUnless { it.isNullOrBlank() }
                    ?: stringResource(R.string.message_no_subject),
                color = Color(colors.lightModeLabelPrimary),
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .testTag("message_subject"),
            )
            val from = message?.from
                ?: listOfNotNull(envelope.fromAddress?.let { EmailAddress(address = it) })
            AddressLine(stringResource(R.string.message_from), from, "from", onSearch, onSend)
            message?.let {
                AddressLine(stringResource(R.string.message_to), it.to, "to", onSearch, onSend)
                AddressLine(stringResource(R.string.message_cc), it.cc, "cc", onSearch, onSend)
            }
            Text(
                text = message?.date ?: envelope.date,
                color = Color(colors.lightModeLabelSecondary),
                fontSize = 13.sp,
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .testTag("message_date"),
            )
            when {
                message != null -> {
                    MessageViewAttachmentLayout(
                        message = message,
                        onAttachmentClick = AttachmentSelectedHandler(rememberedAttachment, showAttachmentSheet),
                    )
                    MessageBody(
                        html = message.messageText.orEmpty(),
                        themeMode = themeMode,
                        onLinkClick = ProxyUrlSelectedHandler(clickedUrl, showProxySheet),
                    )
                }
                errorText != null -> Text(
                    text = stringResource(R.string.message_load_failed, errorText),
                    color = Color(colors.lightModeLabelPrimary),
                    modifier = Modifier
                        .padding(16.dp)
                        .testTag("message_error"),
                )
                else -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
    }

    if (showAttachmentSheet.value && message != null) {
        ModalBottomSheet(
            onDismissRequest = { showAttachmentSheet.value = false },
            sheetState = sheetState,
            containerColor = Color(colors.lightModeFillSecondary),
        ) {
            Column(modifier = Modifier.padding(bottom = 32.dp)) {
                SheetRow(
                    stringResource(R.string.message_attachment_download),
                    "message_attachment_download",
                    AttachmentDownloadAction(rememberedAttachment, messageViewModel, context, message, showAttachmentSheet),
                )
                SheetRow(
                    stringResource(R.string.message_attachment_open),
                    "message_attachment_open",
                    AttachmentOpenAction(rememberedAttachment, messageViewModel, message, context, showAttachmentSheet),
                )
            }
        }
    }

    val proxyUrl = clickedUrl.value
    if (showProxySheet.value && proxyUrl != null) {
        val dismiss = ProxySheetDismissAction(showProxySheet, clickedUrl)
        ModalBottomSheet(
            onDismissRequest = dismiss,
            sheetState = sheetState,
            modifier = Modifier.testTag("message_proxy_sheet"),
        ) {
            ProxyLinkSheet(themeMode = themeMode, url = proxyUrl, onProxyClose = dismiss)
        }
    }
}

/** One header line of addresses; each opens a menu to copy it, search for it or write to it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AddressLine(
    label: String,
    addresses: List<EmailAddress>,
    tag: String,
    onSearch: (EmailAddress) -> Unit,
    onSend: (EmailAddress) -> Unit,
) {
    if (addresses.isEmpty()) return
    val context = LocalContext.current
    val colors = LocalAppCustomResources.current
    FlowRow(modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp)) {
        Text(text = "$label: ", color = Color(colors.lightModeLabelSecondary), fontSize = 14.sp)
        addresses.forEachIndexed { index, emailAddress ->
            val expanded = remember { mutableStateOf(false) }
            Box {
                Text(
                    text = emailAddress.personal.ifBlank { emailAddress.address } +
                        if (index < addresses.lastIndex) ", " else "",
                    color = Color(colors.lightModeLabelPrimary),
                    fontSize = 14.sp,
                    modifier = Modifier
                        .testTag("message_${tag}_$index")
                        .clickable { expanded.value = true },
                )
                DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.message_copy_address)) },
                        onClick = EmailAddressCopyAction(context, emailAddress, expanded),
                        modifier = Modifier.testTag("message_address_copy"),
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.message_search_address)) },
                        onClick = EmailAddressSearchAction(onSearch, emailAddress, expanded),
                        modifier = Modifier.testTag("message_address_search"),
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.message_write_to)) },
                        onClick = EmailAddressSendAction(onSend, emailAddress, expanded),
                        modifier = Modifier.testTag("message_address_write"),
                    )
                }
            }
        }
    }
}

/** The message body in a pooled WebView; every link tap goes to [onLinkClick] instead. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun MessageBody(html: String, themeMode: String, onLinkClick: (String?) -> Unit) {
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    val linkClick = rememberUpdatedState(onLinkClick)
    DisposableEffect(webViewState) { WebViewDisposer(webViewState) }
    AndroidView(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
            .testTag("message_body"),
        factory = { ctx ->
            WebViewPool.obtain(ctx).also { webView ->
                AndroidUtils.addDarkThemeWebView(webView.settings, themeMode, ctx)
                webView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        linkClick.value(request?.url?.toString())
                        return true
                    }
                }
                webViewState.value = webView
            }
        },
        update = { webView ->
            if (webView.tag != html) {
                webView.tag = html
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            }
        },
    )
}
