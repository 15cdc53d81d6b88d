/*
 * Suspends until a WorkManager request finishes and returns its final WorkInfo. Each future from
 * getWorkInfoById is read directly when already done; otherwise a listener resumes or fails the
 * suspended coroutine once the future completes.
 */
package lv.inbox.v2.compose.data

import androidx.work.DirectExecutor
import androidx.work.WorkInfo
import androidx.work.WorkManager

import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

// Queries the work until it has finished: succeeded, failed or cancelled.
internal suspend fun waitForWorkCompletion(
    workManager: WorkManager,
    workRequestId: UUID
): WorkInfo {
    // Each pass fetches a new snapshot, and only a finished state ends the loop.
    while (true) {
        val liveWorkInfo = workManager.getWorkInfoById(workRequestId)
        val workInfo = if (liveWorkInfo.isDone) {
            try {
                liveWorkInfo.get()
            } catch (exception: ExecutionException) {
                // Unwraps the future's failure so the caller gets the underlying exception.
                throw exception.cause ?: exception
            }
        } else {
            suspendCancellableCoroutine<WorkInfo> { continuation ->
                val listener = Runnable {
                    try {
                        // get() does not block here, because the listener runs only after the
                        // future completes.
                        continuation.resume(liveWorkInfo.get())
                    } catch (throwable: Throwable) {
                        val cause = throwable.cause ?: throwable
                        // A cancelled future cancels the coroutine rather than resuming it with an
                        // error.
                        if (throwable is CancellationException) {
                            continuation.cancel(cause)
                        } else {
                            continuation.resumeWithException(cause)
                        }
                    }
                }

                // DirectExecutor runs the listener on whichever thread completes the future.
                liveWorkInfo.addListener(listener, DirectExecutor.INSTANCE)

                // Cancelling the coroutine also cancels the pending future, without interrupting
                // it.
                continuation.invokeOnCancellation {
                    liveWorkInfo.cancel(false)
                }
            }
        }

        if (workInfo.state.isFinished) {
            return workInfo
        }
    }
}
