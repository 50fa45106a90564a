/*
 * Runs the phone-app update check in the background through WorkManager. schedule enqueues one
 * unique request that repeats every six hours and needs a connected network. doWork continues only
 * for an authenticated user. It fetches the catalog, compares it with the installed versions
 * through PhoneUpdates and hands any updates to UpdateNotifier. A signed-out run ends as a
 * success, so it is not retried, while any exception during the check asks WorkManager to run it
 * again.
 */
package store.stefano.lynkinstaller.phone

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import store.stefano.lynkinstaller.auth.AuthManager
import java.util.concurrent.TimeUnit

/** The background form of the mode screen's update check. */
class UpdateCheckWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val auth = AuthManager(applicationContext)
        // Success rather than retry: without a session there is nothing to check until the next
        // period.
        if (!auth.isAuthenticated()) return@withContext Result.success()
        try {
            val catalog = PhoneCatalogApi(applicationContext).fetchCatalog()
            val updates = PhoneUpdates.findUpdates(applicationContext, catalog.apps)
            // A sign-out while the catalog was loading leaves nothing to tell.
            if (auth.isAuthenticated()) UpdateNotifier.notifyIfNew(applicationContext, updates)
            Result.success()
        } catch (e: Exception) {
            // Any exception from the fetch, the comparison or the notification asks for a retry
            // under WorkManager's backoff, instead of waiting a full six hours.
            Result.retry()
        }
    }

    companion object {
        const val WORK_NAME = "phone_app_update_check"

        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<UpdateCheckWorker>(6, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves a request already queued under WORK_NAME as it is, so calling schedule
            // on every start neither adds a second request nor restarts the period.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
