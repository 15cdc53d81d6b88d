/*
 * Wraps one value of a loading flow. Each factory sets only its own fields, so error has null
 * data, loading carries neither data nor a message, and data attaches an optional message to a
 * result.
 */
package lv.inbox.v2.messagelist.util

/**
 * One emission of a loading flow: loading, data (with an optional message) or an error message.
 */
data class DataState<T>(
    val data: T? = null,
    val message: String? = null,
    val isLoading: Boolean = false,
) {
    companion object {
        fun <T> loading(): DataState<T> = DataState(isLoading = true)

        fun <T> error(message: String): DataState<T> = DataState(message = message)

        fun <T> success(data: T): DataState<T> = DataState(data = data)

        fun <T> data(message: String?, data: T): DataState<T> = DataState(data = data, message = message)
    }
}
