/*
 * Posts at most one notification listing the phone apps that have updates. It stores a fingerprint
 * of the last set it reported in private shared preferences, so repeated checks that find the same
 * set post nothing. notifyIfNew cancels the notification when the set becomes empty. Otherwise it
 * posts only while notifications are enabled and permitted. cancel clears both the notification
 * and the stored fingerprint. The fingerprint is written only after a cancel or a post, so a check
 * that could not notify is tried again on the next call.
 */
package store.stefano.lynkinstaller.phone

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import store.stefano.lynkinstaller.PhoneAppsActivity
import store.stefano.lynkinstaller.R

/** One notification for the phone apps with updates, posted only for a set not told before. */
object UpdateNotifier {
    private const val CHANNEL_ID = "phone_app_updates"
    private const val NOTIFICATION_ID = 1001
    private const val PREFS = "update_notifier"
    private const val KEY_LAST_SET = "last_notified_set"

    // The mode screen and the background check may both call this at once.
    @Synchronized
    fun notifyIfNew(context: Context, updates: List<PhoneApp>) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The fingerprint has one id:versionCode:versionName entry per app, sorted so that catalog
        // order does not matter; a new version code for any app gives a different string, and the
        // set is posted again.
        val set = updates.map { "${it.id}:${it.versionCode}:${it.versionName}" }.sorted().joinToString(",")
        // Unchanged since the last post or cancel: return without touching the notification.
        if (set == prefs.getString(KEY_LAST_SET, null)) return
        val manager = NotificationManagerCompat.from(context)
        if (updates.isEmpty()) {
            manager.cancel(NOTIFICATION_ID)
        } else {
            // Returning before the fingerprint is stored means the same set is posted as soon as
            // the permission or the switch allows it.
            if (!canNotify(context, manager)) return
            // Creating a channel with an id that already exists does not create a second one, so
            // this runs before every post.
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.update_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
            // Tapping the notification opens the phone apps screen; FLAG_IMMUTABLE is required for
            // pending intents from Android 12 on.
            val open = PendingIntent.getActivity(
                context,
                0,
                Intent(context, PhoneAppsActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_update)
                .setContentTitle(
                    context.resources.getQuantityString(R.plurals.phone_apps_updates_count, updates.size, updates.size)
                )
                .setContentText(updates.joinToString(", ") { it.title })
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            // The fixed id replaces any earlier notification, so a changed set never stacks a
            // second one.
            manager.notify(NOTIFICATION_ID, notification)
        }
        prefs.edit().putString(KEY_LAST_SET, set).apply()
    }

    /** Removes the notification and forgets the set, so that the next account is told again. */
    fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_LAST_SET).apply()
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); on older
     * versions only the user's notification switch for the app counts.
     */
    private fun canNotify(context: Context, manager: NotificationManagerCompat): Boolean =
        manager.areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED)
}
