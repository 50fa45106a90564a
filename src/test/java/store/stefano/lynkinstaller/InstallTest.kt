/*
 * Robolectric tests of the head-unit install screen, run against the adb stub. The stub's JSON
 * state file is prepared before each run and inspected after it. The tests cover pairing with a
 * code; installing the store app with VIN binding, per-user grants, app ops, idle whitelisting and
 * the session handover; falling back to a plain install on an old unit; and uninstalling for both
 * users. Each test enters host and port, taps a button and waits until that button is enabled
 * again, then reads the result line.
 */
package store.stefano.lynkinstaller

import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import store.stefano.lynkinstaller.auth.AuthSessionTransfer
import store.stefano.lynkinstaller.auth.SecureTokenStore
import java.io.File

class InstallTest : AppTest() {

    /**
     * The state file that installAdb copies fresh before each test.
     */
    private lateinit var state: File
    /**
     * The package of the store app that the screen installs on the head unit.
     */
    private val store = "store.stefano.appstore"

    @Before
    fun putAdbInPlace() {
        state = Stubs.installAdb(app)
    }

    /** The vehicle's state, changed by [change] before the run when given. */
    private fun vehicle(change: JSONObject.() -> Unit = {}) =
        vehicle(state).apply { change(); state.writeText(toString()) }

    /**
     * Port 5555 is the head unit's adb port in the stub.
     */
    private fun launch(port: String = "5555") = Robolectric.buildActivity(InstallActivity::class.java).setup().get().apply {
        requireViewById<EditText>(R.id.host_input).setText("127.0.0.1")
        requireViewById<EditText>(R.id.port_input).setText(port)
    }

    /** Taps [button] and returns the result line once the buttons are enabled again. */
    private fun InstallActivity.tap(button: Int): String {
        // The disabled pair button shows that the click started an operation; the wait then allows
        // up to 30 s for adb commands on a background thread.
        requireViewById<View>(button).performClick()
        assertFalse(requireViewById<View>(R.id.pair_button).isEnabled)
        idleUntil(30_000) { requireViewById<View>(button).isEnabled }
        return requireViewById<TextView>(R.id.result_text).text.toString()
    }

    private fun InstallActivity.log() = requireViewById<TextView>(R.id.log_text).text.toString()

    /**
     * Package lists are keyed by user id as a string; the JSON text makes an empty list compare as
     * "[]".
     */
    private fun JSONObject.packagesOf(user: Int) = getJSONObject("packages").getJSONArray("$user").toString()

    @Test
    fun pairsOnlyWithTheRightCode() {
        signIn()
        val activity = launch()
        activity.requireViewById<EditText>(R.id.pair_port_input).setText("37123")
        activity.requireViewById<EditText>(R.id.pair_code_input).setText("000000")
        // The stub refuses a wrong pairing code, and the result line reports its exit code.
        assertEquals("Pairing failed (code 1)", activity.tap(R.id.pair_button))
        activity.requireViewById<EditText>(R.id.pair_code_input).setText("482913")
        assertEquals("Done", activity.tap(R.id.pair_button))
        // Only the correct code sets the stub's paired flag.
        assertTrue(vehicle().getBoolean("paired"))
    }

    @Test
    fun installBindsTheVinGrantsForEachUserWithTheStoreAndHandsOverTheSession() {
        vehicle {
            put("paired", true)
            getJSONObject("packages").put("11", JSONArray(listOf(store))) // the passenger has it already
            put("known_ops", JSONArray(listOf("RUN_IN_BACKGROUND", "RUN_ANY_IN_BACKGROUND"))) // no install op
        }
        signIn()
        val activity = launch()
        assertEquals("Done", activity.tap(R.id.install_button))
        // The install binds the unit's VIN to the signed-in account and stores it on the phone.
        assertEquals("LYK8A2B47N1000123", SecureTokenStore(app).boundVin)
        val after = vehicle()
        // The store is installed for user 10 only, and not for user 0.
        assertEquals("[\"$store\"]", after.packagesOf(10))
        assertEquals("[]", after.packagesOf(0))
        // Grants and app ops are applied for each user that has the store, including user 11 where
        // it was already installed.
        for (user in listOf("10", "11")) {
            assertEquals("[\"android.permission.POST_NOTIFICATIONS\"]", after.getJSONObject("grants").getJSONObject(user).getJSONArray(store).toString())
            assertEquals("allow", after.getJSONObject("app_ops").getJSONObject(user).getJSONObject(store).getString("RUN_IN_BACKGROUND"))
        }
        assertTrue(after.getJSONArray("idle_whitelist").toString().contains(store))
        // An op the head unit does not know is not counted as missing.
        assertTrue(activity.log(), activity.log().contains("All permissions granted"))
        // The session is handed over as a JSON file at the bootstrap path for user 10, holding the
        // phone's access token and the bound VIN.
        val session = JSONObject(after.getJSONObject("files").getString(AuthSessionTransfer.remoteBootstrapPath(10)))
        assertEquals(SecureTokenStore(app).accessToken, session.getString("access_token"))
        assertEquals("LYK8A2B47N1000123", session.getString("bound_vin"))
        // The store's login activity is started for user 10.
        assertEquals("10:$store/.LoginActivity", after.getJSONArray("started").getString(0))

        // A second account cannot bind a VIN that is already bound to another account.
        signIn("ben", "ben-pass-2")
        assertEquals(
            "VIN binding failed: VIN LYK8A2B47N1000123 is already assigned to another account.",
            launch().tap(R.id.install_button)
        )
    }

    @Test
    fun installFallsBackToAPlainInstallWhenTheUnitRefusesItsOptions() {
        vehicle {
            put("paired", true)
            getJSONObject("properties").put("ro.build.version.sdk", "22") // knows no install -g
        }
        signIn()
        val activity = launch()
        assertEquals("Done", activity.tap(R.id.install_button))
        // The log records the fallback step before the plain install succeeds.
        assertTrue(activity.log(), activity.log().contains(app.getString(R.string.log_fallback_install)))
        assertEquals("[\"$store\"]", vehicle().packagesOf(10))
    }

    @Test
    fun uninstallRemovesTheStoreForTheCurrentAndThePassengerUser() {
        vehicle {
            put("paired", true)
            for (user in listOf("10", "11")) getJSONObject("packages").put(user, JSONArray(listOf(store)))
        }
        signIn()
        val activity = launch(port = "5556") // not the head unit's adb port: retried on 5555
        assertEquals("Done", activity.tap(R.id.uninstall_button))
        // The retry connects without a port, which adb treats as 5555.
        assertTrue(activity.log().contains("$ adb connect 127.0.0.1\n"))
        assertEquals(listOf("[]", "[]"), listOf(vehicle().packagesOf(10), vehicle().packagesOf(11)))
    }
}
