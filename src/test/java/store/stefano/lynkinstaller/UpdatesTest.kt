/*
 * Robolectric tests of update notices. The mode screen shows a badge and a single notification;
 * the notification is not reposted after a pause and resume, and both disappear at logout. The
 * scheduled worker posts the notification on its own once the network counts as validated.
 * UpdateNotifier follows its rules on denied permission, repeated sets, changed sets and cancel.
 */
package store.stefano.lynkinstaller

import android.Manifest
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.TextView
import androidx.work.WorkManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import store.stefano.lynkinstaller.phone.PhoneCatalogApi
import store.stefano.lynkinstaller.phone.UpdateCheckWorker
import store.stefano.lynkinstaller.phone.UpdateNotifier

class UpdatesTest : AppTest() {

    /**
     * Reads every notification currently posted, through the shadow of the system
     * NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun modeScreenShowsTheBadgeAndOneNotificationUntilLogout() {
        installOlder()
        signIn()
        val controller = Robolectric.buildActivity(ModeSelectActivity::class.java).setup()
        val badge = controller.get().requireViewById<TextView>(R.id.phone_apps_update_badge)
        idleUntil { badge.visibility == View.VISIBLE && notifications.size == 1 }
        assertEquals("1 update", badge.text.toString())
        val first = notifications.single()
        // The notification text lists the titles of the apps with updates.
        assertEquals("Drive Notes", first.extras.getString("android.text"))

        badge.visibility = View.GONE
        // Resuming runs the check again and shows the badge again, but the unchanged set keeps the
        // very same notification object.
        controller.pause().resume()
        idleUntil { badge.visibility == View.VISIBLE }
        assertSame("the same updates post nothing new", first, notifications.single())

        controller.get().requireViewById<View>(R.id.logout_button).performClick()
        // Logout clears the notification at once, with no wait.
        assertTrue(notifications.isEmpty())
        assertEquals(View.GONE, badge.visibility)
    }

    @Test
    fun scheduledWorkPostsTheNotificationInTheBackground() {
        installOlder()
        signIn()
        val network = app.getSystemService(ConnectivityManager::class.java)!!
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // WorkManager counts the CONNECTED constraint as met only on a validated network, so the
        // active network gets that capability before scheduling.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, validated)
        UpdateCheckWorker.schedule(app)
        UpdateCheckWorker.schedule(app)
        // KEEP turns the second schedule into a no-op, leaving one request under the unique name.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(UpdateCheckWorker.WORK_NAME).get().size)
        // The first period's run starts right away on the test's WorkManager executor.
        idleUntil { notifications.size == 1 }
    }

    @Test
    fun notifiesOnlyANewSetAndOnlyWhereAllowed() {
        // This local app shadows the test's field, which is why the application is named this.app
        // below.
        fun app(id: Int, code: Int) = PhoneCatalogApi.parseApp(JSONObject("""{"id":$id,"version_code":$code}"""))
        shadowOf(this.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        UpdateNotifier.notifyIfNew(this.app, listOf(app(1, 2)))
        // A denied permission posts nothing and stores no fingerprint.
        assertTrue(notifications.isEmpty())

        shadowOf(this.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The same set now posts, because the denied call did not store it.
        UpdateNotifier.notifyIfNew(this.app, listOf(app(1, 2)))
        val first = notifications.single()
        UpdateNotifier.notifyIfNew(this.app, listOf(app(1, 2)))
        assertSame(first, notifications.single())
        UpdateNotifier.notifyIfNew(this.app, listOf(app(1, 3)))
        // A new version code changes the fingerprint, so the notification under the same id is
        // replaced.
        assertNotSame(first, notifications.single())

        UpdateNotifier.cancel(this.app)
        assertTrue(notifications.isEmpty())
        // After cancel the fingerprint is forgotten, so the same set is posted again.
        UpdateNotifier.notifyIfNew(this.app, listOf(app(1, 3)))
        assertEquals(1, notifications.size)
    }
}
