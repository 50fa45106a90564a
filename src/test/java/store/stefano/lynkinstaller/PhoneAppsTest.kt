/*
 * Robolectric tests of the phone apps screen and the catalog code behind it. With one app
 * installed in an older version, they check the list order, its texts and the update badge. They
 * cover a failed refresh followed by a working one, and the unknown-sources grant before the
 * system installer opens on the downloaded APK. They check that a refused session signs out and
 * that a 401 is retried once after a refresh. Version comparison and catalog parsing are tested
 * directly on PhoneAppVersions and PhoneCatalogApi.
 */
package store.stefano.lynkinstaller

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.SecureTokenStore
import store.stefano.lynkinstaller.auth.SessionExpiredException
import store.stefano.lynkinstaller.phone.InstalledAppVersion
import store.stefano.lynkinstaller.phone.PhoneAppAdapter
import store.stefano.lynkinstaller.phone.PhoneAppVersions
import store.stefano.lynkinstaller.phone.PhoneCatalogApi
import java.io.File
import java.util.Base64

class PhoneAppsTest : AppTest() {

    private fun launch(): PhoneAppsActivity {
        val activity = Robolectric.buildActivity(PhoneAppsActivity::class.java).setup().get()
        // Waits for the catalog to load, since the list starts empty.
        idleUntil { rows(activity).isNotEmpty() }
        return activity
    }

    private fun rows(activity: PhoneAppsActivity) =
        (activity.requireViewById<RecyclerView>(R.id.apps_recycler).adapter as PhoneAppAdapter).currentList

    private fun row(activity: PhoneAppsActivity, title: String): View {
        val recycler = activity.requireViewById<RecyclerView>(R.id.apps_recycler)
        // findViewByPosition gives null for a row that is not laid out, and the !! then fails the
        // test.
        return recycler.layoutManager!!.findViewByPosition(rows(activity).indexOfFirst { it.app.title == title })!!
    }

    private fun text(view: View, id: Int) = view.requireViewById<TextView>(id).text.toString()

    @Test
    fun listsTheCatalogUpdatesFirstAndRefreshesOrShowsTheFailure() {
        installOlder()
        signIn()
        val activity = launch()
        // The app with an update leads, and this app comes last.
        assertEquals(listOf("Drive Notes", "Charge Map", "Lynk Installer"), rows(activity).map { it.app.title })
        assertEquals("3 apps in the catalog", text(activity.window.decorView, R.id.status_text))
        assertEquals("1 update", text(activity.window.decorView, R.id.updates_badge))
        val update = row(activity, "Drive Notes")
        // 2.0 is the version that installOlder set, and 2.1 is the catalog's version.
        assertEquals("Update 2.0 → 2.1", text(update, R.id.app_status))
        assertEquals("Update", text(update, R.id.app_action))
        val self = rows(activity).last()
        assertEquals(listOf("This app", "Installed"), listOf(self.categoryLabel, self.statusText))
        // Charge Map is not installed on the phone, so its action is Install.
        assertEquals("Install", rows(activity)[1].actionText)
        // Icons load asynchronously, after the row is shown.
        idleUntil { update.requireViewById<ImageView>(R.id.app_icon).drawable != null }

        Stubs.stopBackend()
        activity.requireViewById<View>(R.id.refresh_button).performClick()
        idleUntil { text(activity.window.decorView, R.id.status_text).startsWith("Could not load the catalog: ") }
        // The status text changes before the list empties, so each needs its own wait.
        idleUntil { rows(activity).isEmpty() } // the adapter diffs off the main thread
        Stubs.startBackend()
        activity.requireViewById<View>(R.id.refresh_button).performClick()
        idleUntil { rows(activity).size == 3 }
    }

    @Test
    fun installAsksForTheGrantThenOpensTheSystemInstallerOnTheDownload() {
        signIn()
        val activity = launch()
        val install = row(activity, "Charge Map").requireViewById<View>(R.id.app_action)
        // Without the right to request installs, the tap shows a toast and opens the
        // unknown-sources settings page for this package, without downloading.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        install.performClick()
        assertEquals(app.getString(R.string.phone_apps_need_install_permission), ShadowToast.getTextOfLatestToast())
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:store.stefano.lynkinstaller", settings.dataString)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        install.performClick()
        var installer: Intent? = null
        // The download runs in the background; the installer intent is the next activity started
        // once it completes.
        idleUntil { shadowOf(activity).nextStartedActivity?.also { installer = it } != null }
        assertEquals(Intent.ACTION_VIEW, installer!!.action)
        // The APK is shared through the FileProvider from the cache, named after the app's id 4,
        // and must match the stub's file byte for byte.
        assertEquals("content://store.stefano.lynkinstaller.fileprovider/phone_apks/phoneapp-4.apk", installer!!.dataString)
        assertEquals(File("stubs/phoneapps/apks/4.apk").readBytes().toList(),
            File(app.cacheDir, "phone_apks/phoneapp-4.apk").readBytes().toList())
    }

    @Test
    fun aRefusedSessionSignsOutAndCloses() {
        signIn()
        // The token without expiry forces a refresh, which the backend refuses for the revoked
        // refresh token.
        SecureTokenStore(app).refreshToken = "revoked"
        SecureTokenStore(app).accessToken = "e30.e30.sig"
        val activity = Robolectric.buildActivity(PhoneAppsActivity::class.java).setup().get()
        // The screen signs out and finishes on its own.
        idleUntil { activity.isFinishing }
        assertFalse(AuthManager(app).isAuthenticated())
    }

    @Test
    fun a401IsRetriedOnceWithARefreshedSessionElseTheSessionHasExpired() {
        signIn()
        val store = SecureTokenStore(app)
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"x","exp":4102444800}""".toByteArray())
        store.accessToken = "e30.$payload.forged" // unexpired, so sent as is, and refused
        // The backend's 401 triggers one refresh with the refresh token from sign-in, and the
        // retried request returns all three apps.
        assertEquals(3, PhoneCatalogApi(app).fetchCatalog().apps.size)

        store.accessToken = "e30.$payload.forged"
        store.refreshToken = "revoked"
        // When the refresh is refused too, the 401 surfaces as SessionExpiredException, without a
        // second retry.
        assertTrue(runCatching { PhoneCatalogApi(app).fetchCatalog() }.exceptionOrNull() is SessionExpiredException)
    }

    @Test
    fun versionsCompareByCodeElseByName() {
        fun app(json: String) = PhoneCatalogApi.parseApp(JSONObject(json))
        val byCode = app("""{"id":1,"version_code":12,"version_name":"1.0"}""")
        // With version codes present, the code decides alone: 12 > 11 is an update whatever the
        // names.
        assertTrue(PhoneAppVersions.isUpdateAvailable(byCode, InstalledAppVersion(11, "9.9")))
        // An equal code is no update, even though the installed name 0.1 is lower.
        assertFalse(PhoneAppVersions.isUpdateAvailable(byCode, InstalledAppVersion(12, "0.1")))
        // An app that is not installed has no update.
        assertFalse(PhoneAppVersions.isUpdateAvailable(byCode, null))
        val byName = app("""{"id":2,"version_name":"3.10"}""")
        // Without a catalog version code the names are compared: 3.10 beats 3.9 part by part,
        // although the installed code is 40.
        assertTrue(PhoneAppVersions.isUpdateAvailable(byName, InstalledAppVersion(40, "3.9")))
        assertFalse(PhoneAppVersions.isUpdateAvailable(byName, InstalledAppVersion(1, "3.10")))
    }

    @Test
    fun catalogParsingSkipsOddEntriesAndSortsByTitle() {
        // Parsing skips the bare number 1 and the disabled entry, trims " 12 " to 12, accepts the
        // versionCode key, and reads a blank package_name as null.
        val catalog = PhoneCatalogApi.parseCatalog(
            """{"apps":[1,{"id":5,"title":"off","enabled":false},{"title":"Zed","version_code":" 12 "},
               {"id":2,"title":"alpha","versionCode":3,"package_name":"  "}]}"""
        )
        // The title sort ignores case: a plain sort would put "Zed" before "alpha".
        assertEquals(listOf("alpha", "Zed"), catalog.apps.map { it.title })
        assertEquals(listOf(3L, 12L), catalog.apps.map { it.versionCode })
        // Zed has no id, and its APK file name is 0.apk.
        assertEquals("0.apk", catalog.apps[1].apkFile)
        assertEquals(null, catalog.apps[0].packageName)
        // A catalog without a version field reports version 1.
        assertEquals(1, catalog.version)
    }
}
