/*
 * Passes the active account's name into MessageRepository's per-account calls. Each message flow
 * looks up the account when it is collected, not when it is built, because the lookup sits inside
 * flow { }. attachmentDownload passes through without an account. saveMessage goes straight to the
 * repository and wraps each emitted row id in Result.Success with a one-item MessageModel list,
 * turning any upstream failure into a single Result.Error.
 */
package lv.inbox.v2.message

import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import lv.inbox.v2.compose.data.MessageModel
import lv.inbox.v2.compose.data.Result
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.message.datasource.local.MessageRepository
import lv.inbox.v2.message.model.Message
import lv.inbox.v2.outbox.model.OutboxModel

/**
 * The message calls of the active account: the view model and the compose screen reach
 * MessageRepository through here. With no active account the message flows fail with
 * [NoActiveAccountException].
 */
class MessageInteractor @Inject constructor(
    private val messageRepository: MessageRepository,
    private val accountManagerSingleton: AccountManagerSingleton,
) {
    /**
     * A type of its own lets callers tell a missing account apart from repository failures.
     */
    class NoActiveAccountException : IllegalStateException("No active account")

    private fun activeAccountName(): String =
        accountManagerSingleton.getActiveAccountOrNull()?.name ?: throw NoActiveAccountException()

    /**
     * The exception surfaces on collection. A flow built before an account switch uses the account
     * active when it is collected.
     */
    fun getMessage(folder: String, msguid: Long, remoteImages: Boolean = false): Flow<Message> = flow {
        emitAll(messageRepository.getMessage(activeAccountName(), folder, msguid, remoteImages = remoteImages))
    }

    fun reportSpam(folder: String, msguid: Long) = flow {
        emitAll(messageRepository.reportSpam(activeAccountName(), folder, msguid))
    }

    fun notSpam(folder: String, msguid: Long) = flow {
        emitAll(messageRepository.notSpam(activeAccountName(), folder, msguid))
    }

    fun blockSender(folder: String, msguid: Long) = flow {
        emitAll(messageRepository.blockSender(activeAccountName(), folder, msguid))
    }

    fun messageEml(folder: String, msguid: Long): Flow<String> = flow {
        emitAll(messageRepository.messageEml(activeAccountName(), folder, msguid))
    }

    /**
     * Needs no account: the URL and file pass straight through.
     */
    fun attachmentDownload(url: String, file: File): Flow<File> = messageRepository.attachmentDownload(url, file)

    /** Writes the message to the outbox; the result carries the new row's id. */
    suspend fun saveMessage(outboxItem: OutboxModel): Flow<Result<List<MessageModel>>> =
        messageRepository.saveMessage(outboxItem)
            .map<Long, Result<List<MessageModel>>> { Result.Success(listOf(MessageModel(it))) }
            .catch { emit(Result.Error(it)) }
}
