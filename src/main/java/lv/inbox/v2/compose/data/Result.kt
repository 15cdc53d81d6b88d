/*
 * Success carries the saved value. Error carries the throwable and is typed Nothing, so it fits
 * any Result.
 */
package lv.inbox.v2.compose.data

/** Outcome of saving a message to the outbox (MessageInteractor.saveMessage). */
sealed class Result<out T> {
    data class Success<T>(val data: T) : Result<T>()
    data class Error(val exception: Throwable) : Result<Nothing>()
}
