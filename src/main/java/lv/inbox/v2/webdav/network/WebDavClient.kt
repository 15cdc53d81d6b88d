/*
 * Wraps the WebDAV calls to one server over a Ktor HttpClient and keeps a local FileStorage cache
 * in step after downloads, deletes and moves. Every public operation turns a path into an
 * absolute, percent-encoded URL with buildUrl and attaches credentials through auth.applyAuth.
 * Apart from checkFileExists and downloadFile, requests run through execute, which turns non-2xx
 * statuses and transport errors into WebDavException subtypes and logs the user out on 401. XML
 * replies from PROPFIND, SEARCH and SHARE go to one shared WebDavParser, and parse failures are
 * logged, reported to Crashlytics and rethrown as Network errors.
 */
package lv.inbox.v2.webdav.network

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutputStreamContent
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import java.io.InputStream
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lv.inbox.v2.webdav.auth.WebDavAuth
import lv.inbox.v2.webdav.data.ExistingFile
import lv.inbox.v2.webdav.data.Thumb
import lv.inbox.v2.webdav.data.ThumbType
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.storage.FileStorage

/**
 * WebDAV client for:
 * - file operations (upload, download, move, delete, mkdir)
 * - search (SEARCH method)
 * - sharing (SHARE method)
 * - parsing XML responses
 */
class WebDavClient(
    private val httpClient: HttpClient,
    private val storage: FileStorage,
    private val auth: WebDavAuth,
) {
    /**
     * One parser instance handles PROPFIND, SEARCH and SHARE replies.
     */
    private val parser = WebDavParser()

    /**
     * Recomputed on every access from auth.server, so a changed server is used by the next
     * buildUrl call. The trailing slash is why buildUrl strips leading slashes before appending
     * the encoded path.
     */
    private val baseUrl: String
        get() = "https://${auth.server}/"

    /**
     * Check if a file exists at the given path.
     * Returns true for any successful response (2xx), false for errors.
     */
    suspend fun checkFileExists(path: String): Boolean {
        // HEAD asks only for headers, so no body is transferred. This call does not go through
        // execute: a 401 here does not log the user out.
        val url = buildUrl(path)

        // Any non-cancellation exception, such as an unreachable host, yields false, so
        // uploadFile's pre-check lets the PUT proceed and report the real error itself.
        return try {
            httpClient.prepareRequest {
                url(url)
                method = HttpMethod.Head
                auth.applyAuth(this)
            }.execute().status.isSuccess()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops instead of reading the
            // failure as "file absent".
            throw e
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Download a file and wait until file is saved and returns [ExistingFile]
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun downloadFile(
        path: String,
        onProgress: ((Double) -> Unit)? = null
    ): ExistingFile {
        // The whole transfer happens inside the execute block, because Ktor releases the streamed
        // response once that block returns.
        val url = buildUrl(path)

        try {
            return httpClient.prepareRequest {
                url(url)
                auth.applyAuth(this)
                method = HttpMethod.Get
            }.execute { response ->
                if (!response.status.isSuccess()) throw WebDavException.Http(response.status.value)
                // Both name callbacks ask storage for a unique name tied to the same remote path;
                // the second passes isFileNameAlreadyResolved = true. writeCallback streams the
                // body into whatever file storage supplies. A missing Content-Length becomes 0,
                // which disables progress. A non-numeric one makes toLong throw, and that is
                // wrapped as Network.
                storage.downloadFile(
                    path = path,
                    nameResolver = { fileName ->
                        storage.resolveUniqueFileName(
                            fileName = fileName,
                            path = path
                        )
                    },
                    nameFixer = { fileName ->
                        storage.resolveUniqueFileName(
                            fileName = fileName,
                            path = path,
                            isFileNameAlreadyResolved = true
                        )
                    },
                    writeCallback = { destinationFile ->
                        val body = response.bodyAsChannel()
                        body.toInputStream().use { inputStream ->
                            copyWithProgress(
                                input = inputStream,
                                destination = destinationFile,
                                totalLength = response.headers[HttpHeaders.ContentLength]?.toLong() ?: 0L,
                                onProgress = onProgress
                            )
                        }
                    }
                )
            }
        } catch (e: CancellationException) {
            // The catch order matters: cancellation and already-typed errors must be rethrown
            // before the generic catch, which would otherwise wrap them as Network.
            throw e
        } catch (e: WebDavException) {
            throw e
        } catch (e: Exception) {
            throw WebDavException.Network(e)
        }
    }

    /** Downloads an image into a temporary file for its thumbnail. */
    suspend fun downloadThumbImage(path: String): Thumb {
        // The temp file is created before the request, so it exists even when the request fails.
        val file = createTempFile()
        // Because the block returns the response, execute still checks its status after the body
        // has been copied, and a non-2xx reply throws from here.
        val response = execute {
            httpClient.prepareRequest {
                url(buildUrl(path))
                method = HttpMethod.Get
                auth.applyAuth(this)
            }.execute { response ->
                if (response.status.isSuccess()) {
                    // The body is copied without a length or callback, so no progress is reported
                    // for thumbnails.
                    response.bodyAsChannel().toInputStream().use { copyWithProgress(it, file, 0L, null) }
                }
                response
            }
        }
        return Thumb(ThumbType.Image, file.takeIf { response.status.isSuccess() })
    }

    /**
     * Checks only the local cache and makes no network request.
     */
    suspend fun isFileDownloaded(path: String): Boolean = storage.get(path) != null

    /**
     * List files in a directory (PROPFIND request).
     */
    suspend fun listFiles(path: String = "/"): List<WebDavItem> {
        val url = buildUrl(path)
        val response = execute {
            httpClient.prepareRequest {
                url(url)
                method = HttpMethod.parse("PROPFIND")
                // Depth 1 asks the server for the folder itself and its immediate members, not
                // deeper descendants.
                header("Depth", "1")
                contentType(ContentType.Application.Xml)
                setBody(propfindBody())
                auth.applyAuth(this)
            }.execute()
        }

        // The whole reply is buffered as text and re-encoded as UTF-8 bytes for the parser,
        // whereas searchFiles and enableShare stream the body directly.
        val responseText = response.bodyAsText()

        return responseText.byteInputStream(StandardCharsets.UTF_8).use { inputStream ->
            runCatching {
                parser.parse(inputStream)
            }.onFailure { ex ->
                reportParseFailureToCrashlytics("PROPFIND", path, ex)
                // Throwing inside onFailure replaces the parse exception with a Network error
                // after it has been reported, so getOrThrow is reached only on success.
                throw WebDavException.Network(ex)
            }.getOrThrow()
        }
    }

    /**
     * Search files in WebDAV using SEARCH method.
     */
    suspend fun searchFiles(path: String, text: String): List<WebDavItem> {
        val url = buildUrl(path)
        // Both the path and the search text are XML-escaped inside searchBody before they go into
        // the request.
        val requestBody = searchBody(path, text)

        val response = execute {
            httpClient.prepareRequest {
                url(url)
                method = HttpMethod.parse("SEARCH")
                contentType(ContentType.Application.Xml)
                setBody(requestBody)
                auth.applyAuth(this)
            }.execute()
        }

        return response.bodyAsChannel().toInputStream().use { inputStream ->
            runCatching {
                parser.parse(inputStream)
            }.onFailure { ex ->
                reportParseFailureToCrashlytics("SEARCH", path, ex, text)
                throw WebDavException.Network(ex)
            }.getOrThrow()
        }
    }

    /**
     * The remote delete runs first. If execute throws, storage.delete is skipped and the cached
     * copy stays.
     */
    suspend fun deleteFile(path: String) {
        val url = buildUrl(path)
        execute {
            httpClient.prepareRequest {
                url(url)
                method = HttpMethod.Delete
                auth.applyAuth(this)
            }.execute()
        }

        // Also delete cached files
        storage.delete(path)
    }

    /**
     * Upload a file and waits until is complete
     */
    suspend fun uploadFile(
        destinationPath: String,
        file: File,
        mimeType: String,
        onProgress: ((Double) -> Unit)? = null,
        checkExists: Boolean = true,
    ) {
        val url = buildUrl(destinationPath)
        // File.length returns 0 for a missing file, which turns off progress reporting below.
        val contentLength = file.length()

        // Adds a HEAD round trip before the PUT. A destination "docs/a.txt" that already exists
        // raises FileAlreadyExists with fileName "a.txt".
        if (checkExists && checkFileExists(path = destinationPath)) {
            throw WebDavException.FileAlreadyExists(
                fileName = destinationPath.substringAfterLast('/')
            )
        }

        execute {
            httpClient.prepareRequest {
                url(url)
                method = HttpMethod.parse("PUT")

                // Progress is reported while the file is written to the request body
                setBody(
                    OutputStreamContent(
                        {
                            // This writer runs when Ktor sends the body, reading the file in 64 KB
                            // chunks straight into the request stream.
                            file.inputStream().use { input ->
                                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                var sent = 0L
                                while (true) {
                                    val bytesRead = input.read(buffer)
                                    if (bytesRead < 0) break
                                    write(buffer, 0, bytesRead)
                                    sent += bytesRead
                                    // Guards against division by zero. For a 100,000-byte file the
                                    // first 65,536-byte chunk reports 0.65536, and the last chunk
                                    // reports 1.0.
                                    if (contentLength > 0) {
                                        onProgress?.invoke(sent.toDouble() / contentLength.toDouble())
                                    }
                                }
                            }
                        },
                        contentType = ContentType.parse(mimeType),
                        contentLength = contentLength,
                    )
                )

                auth.applyAuth(this)
            }.execute()
        }
    }

    /**
     * Create a folder at the given path.
     */
    suspend fun createFolder(path: String) {
        val url = buildUrl(path)
        execute {
            httpClient.prepareRequest {
                url(url)
                // Per WebDAV, MKCOL creates a single collection and does not create missing
                // parents. The server's error status reaches the caller as a WebDavException from
                // execute.
                method = HttpMethod.parse("MKCOL")
                auth.applyAuth(this)
            }.execute()
        }
    }

    /**
     * Move or rename a file/folder using WebDAV MOVE method.
     */
    suspend fun moveFile(fromPath: String, toPath: String, overwrite: Boolean = true) {
        val sourceUrl = buildUrl(fromPath)
        // The Destination header needs a full URL, which buildUrl supplies, encoded the same way
        // as the source.
        val destinationUrl = buildUrl(toPath)

        // The cached copy is moved only after the server accepts the MOVE. With Overwrite "F", an
        // existing target is rejected by the server and surfaces as Http with its status.
        execute {
            httpClient.prepareRequest {
                url(sourceUrl)
                method = HttpMethod.parse("MOVE")
                header("Destination", destinationUrl)
                header("Overwrite", if (overwrite) "T" else "F")
                auth.applyAuth(this)
            }.execute()
        }

        // Also move cached files
        storage.move(fromPath, toPath)
    }

    /**
     * Returns a 2xx response unread, so callers can still consume the body. Otherwise it throws:
     * 401 logs out and raises Authentication, 403 raises AccessDenied, and any other status raises
     * Http with that code, for example 404 becomes Http(404).
     */
    private suspend fun execute(block: suspend () -> HttpResponse): HttpResponse {
        return try {
            val response = block()

            if (response.status.isSuccess()) {
                response
            } else {
                // The error body is read only for the log line. A failure to read it falls back to
                // a placeholder so the status mapping below still runs.
                val rawResponse = try {
                    response.bodyAsText()
                } catch (e: Exception) {
                    "<unable to read body>"
                }

                Log.w(
                    "WebDavClient",
                    """Request failed: ${response.status.value} | ${response.call.request.method.value} ${response.call.request.url}
Response body: $rawResponse"""
                )

                when (response.status.value) {
                    401 -> {
                        auth.logout("Invalid credentials")
                        throw WebDavException.Authentication
                    }
                    403 -> throw WebDavException.AccessDenied
                    else -> throw WebDavException.Http(response.status.value)
                }
            }
        } catch (e: WebDavException) {
            // The exceptions thrown just above land in this same try, so they must be rethrown
            // before the generic catch re-wraps them as Network.
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure is logged with its class and message and wrapped as Network,
            // keeping the original as the cause.
            Log.e("WebDavClient", "Network error: ${e.javaClass.simpleName}: ${e.message}")
            throw WebDavException.Network(e)
        }
    }

    /**
     * Always logs locally. The Crashlytics calls sit in runCatching, so a failure while reporting
     * is swallowed and the caller still throws its own Network error.
     */
    private fun reportParseFailureToCrashlytics(
        operation: String,
        path: String,
        ex: Throwable,
        searchText: String? = null,
    ) {
        Log.e("WebDavClient", "Failed to parse $operation response for path='$path'", ex)
        runCatching {
            FirebaseCrashlytics.getInstance().apply {
                setCustomKey("account_name", auth.username ?: "unknown")
                setCustomKey("webdav_server", auth.server)
                setCustomKey("webdav_operation", operation)
                setCustomKey("webdav_path", path)
                setCustomKey("webdav_parse_error_type", ex.javaClass.simpleName)
                // The error message is capped at 200 characters and the search text at 100. A null
                // username is recorded as "unknown".
                setCustomKey("webdav_parse_error_msg", (ex.message ?: "").take(200))
                searchText?.let { setCustomKey("webdav_search_text", it.take(100)) }
                log("WEBDAV_PARSE_ERROR: $operation path='$path' ${ex.javaClass.simpleName}: ${ex.message}")
                recordException(ex)
            }
        }
    }

    /**
     * Enable sharing for a file/folder. Returns the share URL.
     */
    suspend fun enableShare(path: String): String {
        val url = buildUrl(path)
        val response = execute {
            httpClient.prepareRequest {
                url(url)
                method = HttpMethod.parse("SHARE")
                contentType(ContentType.Application.Xml)
                setBody(shareBody("enable"))
                auth.applyAuth(this)
            }.execute()
        }

        // If the parser finds no URL, the call still fails with Http carrying the reply's own 2xx
        // status, for example Http(200).
        return response.bodyAsChannel().toInputStream().use { inputStream ->
            runCatching {
                parser.parseShareUrl(inputStream)
            }.onFailure { ex ->
                reportParseFailureToCrashlytics("SHARE", path, ex)
                throw WebDavException.Network(ex)
            }.getOrThrow()
                ?: throw WebDavException.Http(response.status.value)
        }
    }

    /**
     * Disable sharing for a file/folder.
     */
    suspend fun disableShare(path: String) {
        // Only the status is checked, through execute; the reply body is ignored.
        val url = buildUrl(path)
        execute {
            httpClient.prepareRequest {
                url(url)
                method = HttpMethod.parse("SHARE")
                contentType(ContentType.Application.Xml)
                setBody(shareBody("disable"))
                auth.applyAuth(this)
            }.execute()
        }
    }

    /**
     * The action is inserted without escaping. Within this class it is only ever the literal
     * "enable" or "disable".
     */
    private fun shareBody(action: String) = """<?xml version="1.0" encoding="utf-8"?>
        <share xmlns="DAV:">
            <action>$action</action>
        </share>""".trimIndent()

    // Build full URL with proper path
    private fun buildUrl(path: String): String {
        // Absolute URLs keep their own scheme and host but lose any query and fragment. URI.path
        // is the decoded path, so it is re-encoded, for example "/a%20b" becomes "a%20b" again.
        if (path.startsWith("http")) {
            val uri = URI(path)
            // Encode path segments to handle special characters
            val encodedPath = encodePathSegments(uri.path.trimStart('/'))
            return "${uri.scheme}://${uri.authority}/$encodedPath"
        }
        // A relative path is resolved against baseUrl after its leading slashes are stripped, so
        // "/a" and "a" give the same URL.
        val normalizedPath = normalizePath(path).trimStart('/')
        val encodedPath = encodePathSegments(normalizedPath)
        return "$baseUrl$encodedPath"
    }

    private fun normalizePath(path: String): String {
        // Strips this server's own prefix under either scheme, then every leading slash; for
        // example "//a/b" becomes "a/b".
        return path.removePrefix("https://${auth.server}")
            .removePrefix("http://${auth.server}")
            .removePrefix("/")
            .removePrefix("/")
            .trimStart('/')
    }

    /**
     * Encodes each path segment separately to preserve slashes while encoding special characters.
     */
    private fun encodePathSegments(path: String): String {
        // Splitting on '/' keeps the slashes literal while each segment is encoded, so "my
        // docs/a#1" becomes "my%20docs/a%231". Empty segments survive, so a trailing slash on a
        // folder path is kept.
        return path.split('/').joinToString("/") { segment ->
            segment.encodeURLPathPart()
        }
    }

    private suspend fun copyWithProgress(
        input: InputStream,
        destination: File,
        totalLength: Long,
        onProgress: ((Double) -> Unit)?,
    ) {
        // Blocking stream I/O is moved to Dispatchers.IO. The destination is opened for writing
        // from the start, so any earlier content is replaced.
        withContext(Dispatchers.IO) {
            destination.outputStream().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var copied = 0L
                while (true) {
                    val bytesRead = input.read(buffer)
                    if (bytesRead < 0) break
                    output.write(buffer, 0, bytesRead)
                    copied += bytesRead
                    // With no known length no callbacks fire. Clamping keeps progress at 1.0 even
                    // when more bytes arrive than the declared length.
                    if (totalLength > 0) {
                        val progress = copied.toDouble() / totalLength.toDouble()
                        onProgress?.invoke(progress.coerceIn(0.0, 1.0))
                    }
                }
            }
        }
    }

    /**
     * Requests standard DAV properties plus isshared from the urn:inbox:props namespace. The quota
     * properties are asked for here but not in the SEARCH select.
     */
    private fun propfindBody(): String {
        return """
            <d:propfind xmlns:d="DAV:" xmlns:i="urn:inbox:props">
                <d:prop>
                    <d:displayname />
                    <d:getcontentlength />
                    <d:getcontenttype />
                    <d:getlastmodified />
                    <d:creationdate />
                    <d:resourcetype />
                    <d:quota-used-bytes />
                    <d:quota-available-bytes />
                    <i:isshared />
                </d:prop>
            </d:propfind>
        """.trimIndent()
    }

    /**
     * The scope href is the raw path, XML-escaped but not URL-encoded. Depth Infinity searches the
     * whole subtree, and the % wildcards make a substring match on displayname, so the text "a&b"
     * becomes "%a&amp;b%".
     */
    private fun searchBody(path: String, text: String): String {
        val searchPath = path.escapeXml()

        return """
            <d:searchrequest xmlns:d="DAV:" xmlns:i="urn:inbox:props">
                <d:basicsearch>
                    <d:from>
                        <d:scope>
                            <d:href>$searchPath</d:href>
                            <d:depth>Infinity</d:depth>
                        </d:scope>
                    </d:from>
                    <d:where>
                        <d:like>
                            <d:prop>
                                <d:displayname/>
                            </d:prop>
                            <d:literal>%${text.escapeXml()}%</d:literal>
                        </d:like>
                    </d:where>
                    <d:select>
                        <d:prop>
                            <d:displayname/>
                            <d:getcontentlength/>
                            <d:getcontenttype/>
                            <d:getlastmodified/>
                            <d:resourcetype/>
                            <i:isshared/>
                        </d:prop>
                    </d:select>
                </d:basicsearch>
            </d:searchrequest>
        """.trimIndent()
    }

    // Escapes characters that would break the XML element content
    private fun String.escapeXml(): String =
        replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * The file is handed to the returned Thumb and is only scheduled for deletion when the VM
     * exits.
     */
    private fun createTempFile() = File.createTempFile("webdav", ".tmp").apply { deleteOnExit() }

    companion object {
        /**
         * Inside this class, the name resolves to this 64 KB constant rather than Kotlin's
         * top-level DEFAULT_BUFFER_SIZE. The upload and download loops share it.
         */
        private const val DEFAULT_BUFFER_SIZE = 65536 // 64KB
    }
}
