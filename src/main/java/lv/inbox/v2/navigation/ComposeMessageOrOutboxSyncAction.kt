/*
 * Either queues a background outbox send or opens an empty compose screen, chosen by the flag
 * fixed at construction.
 */
package lv.inbox.v2.navigation

import android.content.Context
import androidx.navigation.NavHostController
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import lv.inbox.v2.worker.SyncDataWorker

internal class ComposeMessageOrOutboxSyncAction(
    private val isOutbox: Boolean,
    private val context: Context,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        if (isOutbox) {
            val workManager = WorkManager.getInstance(context)
            // The send job waits until a network connection is available.
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val syncWorkRequest = OneTimeWorkRequest.Builder(SyncDataWorker::class.java)
                .setInputData(workDataOf("MESSAGE_ACTION" to true))
                .setConstraints(constraints)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            // KEEP drops this request while work under the same name is still pending or running,
            // so repeated taps don't queue duplicate sends.
            workManager.enqueueUniqueWork("OutboxSendWork", ExistingWorkPolicy.KEEP, syncWorkRequest)
        } else {
            navController.navigate("compose_message?message=&action=")
        }
    }
}
