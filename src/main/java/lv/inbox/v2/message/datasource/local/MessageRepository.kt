/*
 * Puts one repository in front of the remote message service, the outbox table and the folder
 * table. Most calls are cold flows that emit a single result each time they are collected.
 * getMessage checks a JSON cache file in cacheDir first and asks the server only on a miss or an
 * unreadable file. It then writes the fetched message back through a temp file and a rename. Cache
 * read and write failures are caught and reported to Crashlytics, while server errors reach the
 * collector.
 */
package lv.inbox.v2.message.datasource.local

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.statement.HttpResponse
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import lv.inbox.v2.folderlist.datasource.local.FolderDao
import lv.inbox.v2.folderlist.model.Folder
import lv.inbox.v2.message.datasource.server.MessageService
import lv.inbox.v2.message.model.Message
import lv.inbox.v2.outbox.data.OutboxDao
import lv.inbox.v2.outbox.model.OutboxModel

class MessageRepository(
    private val messageService: MessageService,
    private val cacheDir: File,
    private val outboxDao: OutboxDao,
    private val folderDao: FolderDao,
) {

    /**
     * Nothing is called until the flow is collected, and every collection calls the service again
     * and emits its result once.
     */
    fun attachmentDownload(url: String, file: File) = flow {
        emit(
            messageService.attachmentDownload(url, file)
        )
    }

    fun sendMessage(requestBody: MultiPartFormDataContent) = flow {
        emit(
            messageService.sendMessage(requestBody)
        )
    }

    fun saveDraft(requestBody: MultiPartFormDataContent) = flow {
        emit(
            messageService.saveDraft(requestBody)
        )
    }

    /**
     * Emits one snapshot list per collection and does not follow later table changes.
     */
    fun getAllOutboxItemsFlow(): Flow<List<OutboxModel>> = flow {
        emit(outboxDao.getAllOutboxModels())
    }

    fun getQueuedOutboxItemsFlow(): Flow<List<OutboxModel>> = flow {
        emit(outboxDao.getQueuedOutboxModels())
    }

    suspend fun updateOutboxStatus(id: Long, status: Int) {
        outboxDao.updateOutboxStatus(id, status)
    }

    suspend fun resetStuckProcessingToQueued() {
        outboxDao.resetAllProcessingToQueued()
    }

    suspend fun deleteOutboxItem(id: Long) {
        outboxDao.deleteOutboxModelById(id)
    }

    /**
     * Writes the account's outbox row count into the INBOX/outbox folder row as its badge count.
     */
    suspend fun refreshOutboxBadge(accountName: String) {
        // Loads every outbox row and filters by account in memory, whatever the status; with 5
        // rows of which 3 belong to the account, the count is 3.
        val outboxCount = outboxDao.getAllOutboxModels().count { it.account == accountName }.toLong()
        folderDao.updateRecentForFolder(accountName, Folder.OUTBOX, outboxCount)
    }

    suspend fun addOutboxError(id: Long, errorCode: Int, errorMessage: String) {
        outboxDao.addOutboxError(id, errorCode, errorMessage)
    }

    /**
     * The insert runs only when the returned flow is collected, not when this function is called.
     */
    suspend fun saveMessage(outboxItem: OutboxModel) = flow {
        emit(
            outboxDao.insert(outboxItem)
        )
    }

    /**
     * The default maxLen is 500 * 1024 = 512000.
     */
    fun getMessage(
        accountName: String,
        folderName: String,
        msgUid: Long,
        txtType: String = "html",
        peek: Boolean = true,
        remoteImages: Boolean = false,
        maxLen: Long = 500 * 1024,
    ) = flow {
        // With account "a", folder "INBOX/Sub", uid 42, remoteImages false and txtType "html", on
        // a platform with '/' as separator, this gives "a_INBOX_Sub_42_false_html". peek and
        // maxLen are not part of the key, so requests that differ only in those share one entry.
        val cacheFileName = withContext(Dispatchers.IO) {
            // One cache file per message and rendering variant; path separators are kept out of the name
            "${accountName}_${folderName}_${msgUid}_${remoteImages}_$txtType".replace(File.separatorChar, '_')
        }
        val cacheFile = File(cacheDir, cacheFileName)

        if (cacheFile.exists()) {
            // Treat corrupt/unparseable cache as a miss rather than crashing.
            val cachedResult = withContext(Dispatchers.IO) {
                runCatching {
                    FileReader(cacheFile).use { reader ->
                        Gson().fromJson<Message>(reader, Message::class.java)
                    }
                }
            }
            // A null here covers both a thrown exception and a parse that yields null, as with an
            // empty file; in that case the cause passed below is null.
            val cached: Message? = cachedResult.getOrNull()
            if (cached != null) {
                emit(cached)
                // A hit ends the flow after one emission, with no server call.
                return@flow
            }
            // Called before the delete so that the file length and age it records are still those
            // of the bad file.
            reportCorruptCache(cacheFile, folderName, msgUid, cause = cachedResult.exceptionOrNull())
            // The bad file is removed before the server call, so a failing fetch does not leave it
            // to be reported again.
            withContext(Dispatchers.IO) { cacheFile.delete() }
        }

        // Exceptions from this call go to the collector, and then nothing is cached.
        val message = messageService.getMessageFromServer(
            account = accountName,
            folder = folderName,
            msguid = msgUid,
            txt = txtType,
            inline = peek,
            html2txtImg = remoteImages,
            max = maxLen,
        )

        // Write to a sibling .tmp first, then rename — a mid-write crash can never
        // leave a half-written file at the main path.
        withContext(Dispatchers.IO) {
            val tmpFile = File(cacheDir, "$cacheFileName.tmp")
            runCatching {
                FileWriter(tmpFile).use { writer ->
                    Gson().toJson(message, writer)
                }
                // The old target is removed first, because File.renameTo may fail when the
                // destination exists.
                cacheFile.delete()
                if (!tmpFile.renameTo(cacheFile)) {
                    throw IOException("Failed to rename ${tmpFile.name} -> ${cacheFile.name}")
                }
            }.onFailure {
                // The partial temp file is dropped, so the next call simply misses the cache.
                tmpFile.delete()
                // Reporting is wrapped so that an error inside Crashlytics cannot escape the
                // caching step.
                runCatching {
                    val crashlytics = FirebaseCrashlytics.getInstance()
                    crashlytics.setCustomKey("cache_op", "write")
                    crashlytics.setCustomKey("cache_folder", folderName)
                    crashlytics.setCustomKey("cache_msguid", msgUid)
                    crashlytics.log("MSG_CACHE_WRITE_FAILED: msguid=$msgUid folder=$folderName")
                    crashlytics.recordException(Exception("Message cache write failed", it))
                }
            }
        }

        // Emitted whether or not the cache write succeeded.
        emit(message)
    }

    private fun reportCorruptCache(
        cacheFile: File,
        folder: String,
        msguid: Long,
        cause: Throwable?,
    ) {
        // Reporting errors are swallowed so that getMessage still goes on to fetch from the
        // server.
        runCatching {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCustomKey("cache_op", "read")
            crashlytics.setCustomKey("cache_folder", folder)
            crashlytics.setCustomKey("cache_msguid", msguid)
            crashlytics.setCustomKey("cache_file_bytes", cacheFile.length())
            // Age in milliseconds since the file was last modified.
            crashlytics.setCustomKey("cache_file_age_ms", System.currentTimeMillis() - cacheFile.lastModified())
            crashlytics.log("MSG_CACHE_CORRUPT: msguid=$msguid folder=$folder bytes=${cacheFile.length()}")
            crashlytics.recordException(Exception("Corrupt message cache", cause))
        }
    }

    /**
     * reportSpam, blockSender, notSpam and messageEml each emit the service response for one
     * message once per collection.
     */
    fun reportSpam(
        accountName: String,
        folderName: String,
        msgUid: Long,
    ) = flow {
        emit(
            messageService.reportSpam(
                account = accountName,
                folder = folderName,
                msguid = msgUid,
            )
        )
    }

    fun blockSender(
        accountName: String,
        folderName: String,
        msgUid: Long,
    ) = flow {
        emit(
            messageService.blockSender(
                account = accountName,
                folder = folderName,
                msguid = msgUid,
            )
        )
    }

    fun notSpam(
        accountName: String,
        folderName: String,
        msgUid: Long,
    ) = flow {
        emit(
            messageService.notSpam(
                account = accountName,
                folder = folderName,
                msguid = msgUid,
            )
        )
    }

    fun messageEml(
        accountName: String,
        folderName: String,
        msgUid: Long,
    ) = flow {
        emit(
            messageService.messageEml(
                account = accountName,
                folder = folderName,
                msguid = msgUid,
            )
        )
    }

}
