package lv.inbox.v2.webdav.viewmodel

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import lv.inbox.mailapp.R
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.network.WebDavClient
import lv.inbox.v2.webdav.storage.FileStorage

@HiltViewModel
class WebDavViewModel @Inject constructor(
    private val context: Context,
    private val client: WebDavClient,
    private val storage: FileStorage
) : ViewModel() {

    private val _state = MutableStateFlow(BrowserState())

    /**
     * Path to the share state set locally. An entry stays until a listing reports the same value,
     * because a refresh right after the toggle can still return the old state.
     */
    private val pendingShareOverrides = mutableMapOf<String, Boolean>()

    private val _messages = MutableSharedFlow<String>()

    fun openFile(item: WebDavItem) {
        viewModelScope.launch {
            try {
                val localFile = storage.get(item.path)
                if (localFile != null && localFile.file.exists()) {
                    openFileWithIntent(localFile.file, item.contentType)
                }
            } catch (e: Exception) {
                // Cancellation, for example when the view model is cleared, is not reported to the
                // user.
                if (e !is CancellationException) {
                    emitError(e)
                }
            }
        }
    }

    private fun openFileWithIntent(file: File, mimeType: String?) {
        try {
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )

            // A MIME type from the server wins, then the file extension, then a wildcard so a
            // chooser can still match.
            val mime = mimeType ?: MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(file.extension) ?: "*/*"

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                // Without this grant the viewer cannot read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The injected context need not be an Activity, and starting an activity from such
                // a context requires a new task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No app can open this type; the downloaded file is kept.
        } catch (e: Exception) {
            Log.e("WebDavViewModel", "Error opening file", e)
        }
    }

    fun shareFiles(items: List<WebDavItem>) {
        viewModelScope.launch {
            context.shareFilesAction(items, this@WebDavViewModel)
        }
    }

    /**
     * Both lists are patched so the browser and search views agree before any refresh arrives.
     */
    private fun setItemShared(path: String, shared: Boolean) {
        pendingShareOverrides[path] = shared
        _state.value = _state.value.copy(
            items = _state.value.items.applyShared(path, shared),
            searchResults = _state.value.searchResults.applyShared(path, shared)
        )
    }

    private fun List<WebDavItem>.applyShared(path: String, shared: Boolean) =
        map { item -> if (item.path == path) item.copy(isShared = shared) else item }

    /** Keeps locally toggled share states until the server listing reports the same value. */
    private fun List<WebDavItem>.applyShareOverrides(): List<WebDavItem> {
        if (pendingShareOverrides.isEmpty()) return this
        return map { item ->
            val expected = pendingShareOverrides[item.path] ?: return@map item
            // Once the listing agrees, the override is dropped, so later server-side changes show
            // through instead of being masked.
            if (item.isShared == expected) {
                pendingShareOverrides.remove(item.path)
                item
            } else {
                item.copy(isShared = expected)
            }
        }
    }

    fun shareFileLink(item: WebDavItem) {
        viewModelScope.launch {
            try {
                val link = client.enableShare(item.path)
                // The item shows as shared as soon as the server returns a link, before the
                // chooser opens.
                setItemShared(item.path, true)

                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, item.filename)
                    putExtra(Intent.EXTRA_TITLE, item.filename)
                    putExtra(Intent.EXTRA_TEXT, link)
                    sharePreviewImageUri()?.let { imageUri ->
                        clipData = ClipData.newUri(context.contentResolver, item.filename, imageUri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                val chooser = Intent.createChooser(intent, context.getString(R.string.webdav_share_file))
                // The chooser is started from the same context, so it needs its own new-task flag.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(chooser)
            } catch (e: Exception) {
                Log.e("WebDavViewModel", "Error sharing link", e)
                emitError(e)
            }
        }
    }

    private fun sharePreviewImageUri(): Uri? {
        return try {
            val dir = File(context.cacheDir, "share-preview").apply { mkdirs() }
            val file = File(dir, "launcher_icon_preview.png")
            // An existing file is reused as is, so the bitmap is drawn only on the first share.
            if (!file.exists()) {
                val bitmapSize = 192
                val bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawColor(Color.WHITE)
                // An icon id of 0 means the application declares none.
                val icon = context.applicationInfo.icon.takeIf { it != 0 } ?: R.mipmap.ic_launcher
                val drawable = ContextCompat.getDrawable(context, icon) ?: return null
                // A drawable without an intrinsic size reports -1; 152 then makes the scale
                // exactly 1.
                val intrinsicWidth = drawable.intrinsicWidth.takeIf { it > 0 } ?: 152
                val intrinsicHeight = drawable.intrinsicHeight.takeIf { it > 0 } ?: 152
                val target = 152f
                // Fits the icon into a 152 px box inside the 192 px canvas. For a 200x100 icon the
                // scale is min(0.76, 1.52) = 0.76, giving 152x76 at left 20, top 58.
                val scale = minOf(target / intrinsicWidth, target / intrinsicHeight)
                val drawWidth = (intrinsicWidth * scale).toInt()
                val drawHeight = (intrinsicHeight * scale).toInt()
                val left = (bitmapSize - drawWidth) / 2
                val top = (bitmapSize - drawHeight) / 2
                drawable.setBounds(left, top, left + drawWidth, top + drawHeight)
                drawable.draw(canvas)
                FileOutputStream(file).use { stream ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                }
                bitmap.recycle()
            }
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        } catch (t: Throwable) {
            Log.w("WebDavViewModel", "Unable to create share preview image", t)
            null
        }
    }

    fun stopShare(item: WebDavItem) {
        viewModelScope.launch {
            try {
                client.disableShare(item.path)
                setItemShared(item.path, false)
                _messages.emit(context.getString(R.string.webdav_share_stopped))
            } catch (e: Exception) {
                Log.e("WebDavViewModel", "Error stopping share", e)
                emitError(e)
            }
        }
    }

    fun copyLink(item: WebDavItem) {
        viewModelScope.launch {
            try {
                val link = client.enableShare(item.path)
                refresh(flag = true)

                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText(item.filename, link)
                clipboard.setPrimaryClip(clip)

                _messages.emit(context.getString(R.string.webdav_link_copied))
            } catch (e: Exception) {
                Log.e("WebDavViewModel", "Error copying link", e)
                emitError(e)
            }
        }
    }

    fun sendViaEmail(item: WebDavItem) {
        viewModelScope.launch {
            context.sendViaEmailAction(item, this@WebDavViewModel)
        }
    }

    fun showCreateFolderDialog() {
        _state.value = _state.value.copy(showCreateFolderDialog = true)
    }
}
