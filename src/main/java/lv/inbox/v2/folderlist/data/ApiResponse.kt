/*
 * Error carries the throwable and is typed Nothing, so it fits any ApiResponse.
 */
package lv.inbox.v2.folderlist.data

/** The outcome of one folder API call. */
sealed class ApiResponse<out T> {
    data class Success<T>(val data: T) : ApiResponse<T>()

    data class Error(val exception: Throwable) : ApiResponse<Nothing>()
}
